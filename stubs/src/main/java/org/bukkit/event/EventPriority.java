// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
