// Stand-in of the Minecraft host: the base of its entities (own code).
package net.beltaza.standin.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.standin.StandinServer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/** An entity with a place, an id and metadata. */
public abstract class CraftEntity implements Entity {
    protected final StandinServer server;
    protected final UUID id;
    protected Location location;
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    protected CraftEntity(StandinServer server, UUID id, Location location) {
        this.server = server;
        this.id = id;
        this.location = location;
    }

    @Override public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean teleport(Location destination) { return teleport(destination, TeleportCause.PLUGIN); }

    public boolean teleport(Location destination, TeleportCause cause) {
        // Always moves and gives true here, without the checks the server makes, such as refusing
        // an entity that has passengers.
        location = destination.clone();
        return true;
    }

    /**
     * Always false here; the server reports true once the entity has been removed.
     */
    @Override public boolean isDead() { return false; }
    @Override public boolean isInsideVehicle() { return false; }

    /** Standing on a solid block. */
    @Override
    public boolean isOnGround() {
        return location.getY() - Math.floor(location.getY()) < 1.0E-3
                && location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getType().isSolid();
    }

    @Override public void sendMessage(String message) {}
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) {}

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.getOrDefault(key, new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
        if (values.isEmpty()) metadata.remove(key);
    }

    /** The metadata keys that hold values. */
    public List<String> metadataKeys() { return new ArrayList<>(metadata.keySet()); }
}
