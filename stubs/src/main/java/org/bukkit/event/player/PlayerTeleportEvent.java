// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Has its own handler list: PlayerMoveEvent listeners do not get teleports. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }

    /**
     * Only four of Bukkit's causes exist here; others, such as NETHER_PORTAL and UNKNOWN, are
     * absent.
     */
    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, CHORUS_FRUIT }
    private static final HandlerList handlers = new HandlerList();
    public static HandlerList getHandlerList() { return handlers; }
}
