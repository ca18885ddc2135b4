// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.block.data;

public interface BlockData {
    String getAsString();
}
