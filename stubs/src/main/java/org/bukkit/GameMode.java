// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

public enum GameMode {
    CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR
}
