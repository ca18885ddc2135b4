// Stand-in of the Minecraft host internals (Mojang names, as TabMask reaches them): own code.
package net.minecraft.server.level;

import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.entity.Player;

/** The server side of a player: its connection and its Bukkit face. */
public class ServerPlayer {

    public ServerGamePacketListenerImpl connection;
    private final Player bukkit;

    /** {@code client} gets (receiving player, packet) for what arrives at the client. */
    public ServerPlayer(Player bukkit, BiConsumer<Player, Object> client) {
        this.bukkit = bukkit;
        // The game attaches this connection at login, not in the constructor.
        this.connection = new ServerGamePacketListenerImpl(new Connection(packet -> client.accept(bukkit, packet)), this);
    }

    public Player getBukkitEntity() { return bukkit; }
}
