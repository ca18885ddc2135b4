// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerChangedWorldEvent extends PlayerEvent {
    /**
     * Bukkit's constructor also takes the world left, read with getFrom, which this one lacks.
     */
    public PlayerChangedWorldEvent(Player player) { super(player); }
    private static final HandlerList handlers = new HandlerList();
    public static HandlerList getHandlerList() { return handlers; }
}
