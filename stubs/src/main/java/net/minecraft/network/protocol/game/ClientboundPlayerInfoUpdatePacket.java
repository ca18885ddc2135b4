// Stand-in of the Minecraft host internals (Mojang names, as TabMask reaches them): own code.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.bukkit.entity.Player;

/** Adds players to a client's tab list or updates their entries. */
public class ClientboundPlayerInfoUpdatePacket implements Packet {

    /**
     * The game's enum has more actions, such as latency; this stub keeps three.
     */
    public enum Action { ADD_PLAYER, UPDATE_GAME_MODE, UPDATE_DISPLAY_NAME }

    /**
     * The game's entry has more fields, and its display name is a chat component.
     */
    public record Entry(UUID profileId, String profileName, GameType gameMode, String displayName) {
        static Entry of(ServerPlayer player) {
            Player p = player.getBukkitEntity();
            return new Entry(p.getUniqueId(), p.getName(), GameType.valueOf(p.getGameMode().name()),
                    p.getPlayerListName().equals(p.getName()) ? null : p.getPlayerListName());
        }
    }

    private final EnumSet<Action> actions;
    private final List<Entry> entries;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, List<Entry> entries) {
        this.actions = actions;
        this.entries = List.copyOf(entries);
    }

    public ClientboundPlayerInfoUpdatePacket(Action action, ServerPlayer player) {
        this(EnumSet.of(action), List.of(Entry.of(player)));
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<ServerPlayer> players) {
        List<Entry> entries = new ArrayList<>();
        for (ServerPlayer p : players) entries.add(Entry.of(p));
        return new ClientboundPlayerInfoUpdatePacket(EnumSet.allOf(Action.class), entries);
    }

    public EnumSet<Action> actions() { return actions; }
    public List<Entry> entries() { return entries; }
}
