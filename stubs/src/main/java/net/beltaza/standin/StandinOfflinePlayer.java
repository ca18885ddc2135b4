// Stand-in of the Minecraft host: a player known by id, online or not (own code).
package net.beltaza.standin;

import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Reads what it knows from the player's data file. */
public class StandinOfflinePlayer implements OfflinePlayer {
    private final StandinServer server;
    private final UUID id;

    StandinOfflinePlayer(StandinServer server, UUID id) {
        this.server = server;
        this.id = id;
    }

    @Override
    public String getName() {
        Player p = server.getPlayer(id);
        if (p != null) return p.getName();
        Map<String, Object> data = server.playerData().read(id);
        return data != null && data.get("bukkit") instanceof Map<?, ?> b && b.get("lastKnownName") instanceof String n ? n : null;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public boolean isBanned() { return getName() != null && server.bans().isBanned(getName()); }
    @Override public boolean hasPlayedBefore() { return server.playerData().file(id).exists(); }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean value) { server.setOp(id, value); }
    /**
     * Equal only to another StandinOfflinePlayer with the same id; CraftBukkit's offline player
     * equals any OfflinePlayer with that id, an online Player included.
     */
    @Override public boolean equals(Object o) { return o instanceof StandinOfflinePlayer p && p.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "StandinOfflinePlayer{id=" + id + "}"; }
}
