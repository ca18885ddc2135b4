// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

public interface BanEntry {
}
