// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable, CommandSender {
    Location getLocation();
    boolean teleport(Location location);
    UUID getUniqueId();
    boolean isDead();
    boolean isInsideVehicle();
    boolean isOnGround();
}
