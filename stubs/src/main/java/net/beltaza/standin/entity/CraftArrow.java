// Stand-in of the Minecraft host: an arrow, the projectile of a damage line (own code).
package net.beltaza.standin.entity;

import java.util.UUID;

import net.beltaza.standin.StandinServer;

import org.bukkit.Location;
import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

public class CraftArrow extends CraftEntity implements Projectile {
    private final ProjectileSource shooter;

    public CraftArrow(StandinServer server, Location location, ProjectileSource shooter) {
        super(server, UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    /**
     * Always "Arrow" here; the server gives the custom name when one is set.
     */
    @Override public String getName() { return "Arrow"; }
}
