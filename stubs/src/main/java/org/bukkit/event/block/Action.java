// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_BLOCK }
