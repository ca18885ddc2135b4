package net.beltaza.staff;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Lets {@code spectate.vanish: false} hide spectator mode in the tab list.
 *
 * <p>This class remembers which game mode every spectating staff member had -
 * {@code /spectate} hands it over through {@link #mask} - and rewrites every
 * outgoing {@code ClientboundPlayerInfoUpdatePacket} that updates game modes:
 * an entry that shows a masked staff member as spectator gets the remembered
 * game mode instead, for every viewer but the staff member himself.
 *
 * <p>The packet is only ever rewritten, never dropped.
 *
 * <p>There is no API for this. {@link Nms} reaches into the server internals by
 * their Mojang names - {@code ServerPlayer}, its packet listener, the
 * {@code Connection} and its Netty channel, the packet record with its
 * {@code Action} enum and {@code Entry} record, and the {@code GameType} enum. On
 * servers without those names (Spigot, CraftBukkit) or where they no longer fit,
 * {@code spectate.vanish: false} stays without effect and one log line says why.
 */
final class TabMask implements Listener {

    /** Our entry in the Netty pipeline of a player. */
    private static final String NAME = "skstaff_tab_mask";

    /** The handler ours is placed in front of. */
    private static final String BEFORE = "packet_handler";

    private final StaffPlugin plugin;

    /** staff member → the game mode they had before spectating. */
    private final Map<UUID, Object> masks = new ConcurrentHashMap<>();
    /** The channel of every player we are attached to, so they can be detached on shutdown. */
    private final Map<UUID, Channel> installed = new ConcurrentHashMap<>();
    /** {@code null} until read, or if this server cannot do it. */
    private volatile Nms nms;
    /** Whether reading {@code Nms} was attempted - it is tried only once. */
    private volatile boolean prepared;
    /** Whether players get attached. */
    private volatile boolean armed;
    /**
     * Only fail() sets this, and nothing here clears it, not even shutdown(). The rewrite stays
     * off for the life of this instance.
     */
    private volatile boolean broken;

    TabMask(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------
    // Lifecycle

    /**
     * Reads the server internals once and attaches every online player; players
     * who join later are attached by {@link #onJoin}. If the server cannot do it,
     * one log line says why the setting is without effect.
     */
    void arm() {
        // The flag is set before the attempt, so a failed read is never retried and nms stays
        // null.
        if (!prepared) {
            prepared = true;
            try {
                nms = new Nms();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                plugin.getLogger().warning(unavailable(e));
                return;
            }
        }
        // A repeated arm() neither logs twice nor attaches players twice.
        if (nms == null || armed) return;
        armed = true;
        plugin.getLogger().info("spectate.vanish is false: a spectating staff member stays in the "
                + "tab list and shows other players the game mode they had before /spectate.");
        plugin.forEachOnline(this::install);
    }

    private static String unavailable(Throwable cause) {
        String reason = mojangNames()
                ? "hiding spectator mode in the tab list does not work on this server version (" + cause + ")"
                : "only Paper and Folia can hide spectator mode in the tab list, not Spigot or CraftBukkit";
        return "spectate.vanish is false, but "
                + reason + " - everyone sees a spectating staff member as spectator in the tab list. "
                + "Set spectate.vanish: true to vanish them instead.";
    }

    /** Whether the server runs with Mojang class names. */
    private static boolean mojangNames() {
        try {
            Class.forName("net.minecraft.server.level.ServerPlayer");
            return true;
        } catch (ClassNotFoundException | LinkageError checked) {
            return false;
        }
    }

    /** Detaches every player and forgets every remembered game mode. */
    void shutdown() {
        // Masks are cleared first, so any filter still in a pipeline forwards packets untouched.
        masks.clear();
        for (Channel channel : installed.values()) {
            remove(channel);
        }
        installed.clear();
        armed = false;
    }

    // -------------------------------------------------------------------------
    // Attachment to the players

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        install(event.getPlayer());
    }

    /**
     * Attached at LOWEST on join and detached at MONITOR on quit, so packets sent by other
     * listeners of both events are still filtered.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Channel channel = installed.remove(event.getPlayer().getUniqueId());
        if (channel != null) remove(channel);
    }

    /**
     * Puts our filter in front of the player's packet handler, replacing an older
     * one of ours.
     */
    private void install(Player player) {
        Nms N = nms;
        if (!armed || broken || N == null || !player.isOnline()) return;
        try {
            Channel channel = N.channel(player);
            if (channel == null) return;
            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline.get(BEFORE) == null) return; // no packet handler to attach in front of
            // addBefore throws on a duplicate name, so a filter left from an earlier arm is
            // removed first.
            if (pipeline.get(NAME) != null) pipeline.remove(NAME);
            pipeline.addBefore(BEFORE, NAME, new Filter(player.getUniqueId(), N));
            // A later install for the same player replaces the remembered channel.
            installed.put(player.getUniqueId(), channel);
        } catch (NoSuchElementException | IllegalArgumentException alreadyGone) {
            // the pipeline changed while attaching
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
        }
    }

    private static void remove(Channel channel) {
        try {
            if (channel.pipeline().get(NAME) != null) channel.pipeline().remove(NAME);
        } catch (NoSuchElementException gone) {
            // removed between the check and the removal
        }
    }

    // -------------------------------------------------------------------------
    // The memory

    /**
     * Remembers the real game mode and reports whether it will be shown instead of
     * spectator mode.
     */
    boolean mask(UUID staff, GameMode real) {
        Nms N = nms;
        if (!armed || broken || N == null) return false;
        Object enumValue = N.modes.get(real);
        // Game type constants are singletons, so == is enough. A real mode of spectator would mask
        // nothing and is refused.
        if (enumValue == null || enumValue == N.spectator) return false;
        // A second mask call for the same staff member overwrites the first mode.
        masks.put(staff, enumValue);
        return true;
    }

    /** {@code true} if a game mode was remembered for the staff member. */
    boolean unmask(UUID staff) {
        return masks.remove(staff) != null;
    }

    // -------------------------------------------------------------------------
    // Re-sending the game mode

    /**
     * Sends the player's current game mode to every other player who can see
     * them, so the tab lists pick up the (possibly rewritten) game mode.
     */
    void refresh(Player player) {
        Nms N = nms;
        if (N == null || broken) return;
        // One packet serves every viewer.
        Object packet;
        try {
            // The packet carries only UPDATE_GAME_MODE for this one player.
            packet = N.singleCtor.newInstance(N.updateGameModeAction, N.getHandle.invoke(player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            fail(e);
            return;
        }
        plugin.forEachOnline(viewer -> {
            // The player's own client is skipped, and so is every player who cannot see them.
            if (viewer.equals(player) || !viewer.canSee(player)) return;
            try {
                Object connection = N.playerConnection.get(N.getHandle.invoke(viewer));
                if (connection != null) N.sendPacket.invoke(connection, packet);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // One failure logs once, but the loop still tries the remaining players.
                fail(e);
            }
        });
    }

    // -------------------------------------------------------------------------
    // The rewrite itself

    private final class Filter extends ChannelOutboundHandlerAdapter {

        private final UUID viewer;
        private final Nms N;

        Filter(UUID viewer, Nms N) {
            this.viewer = viewer;
            this.N = N;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
                throws Exception {
            // Only rewritten, never dropped.
            if (!masks.isEmpty() && !broken && msg != null && msg.getClass() == N.packetClass) {
                msg = rewrite(msg);
            }
            ctx.write(msg, promise); // forwarded even if the rewrite did not fit
        }

        private Object rewrite(Object packet) {
            try {
                Set<?> actions = (Set<?>) N.actionsMethod.invoke(packet);
                if (!actions.contains(N.updateGameModeAction)) return packet;
                List<?> entries = (List<?>) N.entriesMethod.invoke(packet);
                // The list is copied, never changed in place. refresh() sends one packet object to
                // every viewer, and each viewer's Filter rewrites it on its own.
                List<Object> copy = null; // created only on a real hit
                for (int i = 0, n = entries.size(); i < n; i++) {
                    Object entry = entries.get(i);
                    Object id = N.partAccessors[N.idPart].invoke(entry);
                    // The remembered game mode of a masked staff member.
                    Object real = id == null ? null : masks.get(id);
                    // The viewer's own entry keeps spectator, so the staff member's client still
                    // shows their real mode.
                    if (real == null || viewer.equals(id)) continue; // not masked, or the viewer's own entry
                    // Only entries that show spectator are rewritten. After the staff member
                    // leaves spectator, the real mode passes through unchanged.
                    if (N.partAccessors[N.modePart].invoke(entry) != N.spectator) continue;
                    if (copy == null) copy = new ArrayList<>(entries);
                    copy.set(i, N.withMode(entry, real));
                }
                if (copy == null) return packet;
                // The new packet reuses the original actions set as is. If that set is not an
                // EnumSet, newInstance throws and fail() turns the rewrite off.
                return N.rebuildCtor.newInstance(actions, copy);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                fail(e);
                // On any failure the original packet goes out, so a viewer never loses an update.
                return packet;
            }
        }
    }

    private void fail(Throwable cause) {
        if (broken) return;
        broken = true; // once, then silence - a broken rewrite stays broken
        plugin.getLogger().warning("Hiding spectator mode in the tab list stopped working ("
                + cause + ") - from now on a spectating staff member shows as spectator there until the "
                + "next restart. Set spectate.vanish: true to vanish them instead.");
    }

    // -------------------------------------------------------------------------
    // Reflection into the server internals

    /** Resolves the server classes, fields and methods by their Mojang names. */
    private static final class Nms {

        final Method getHandle;
        final Field playerConnection;
        final Field networkManager;
        final Field channelField;
        final Method sendPacket;

        final Class<?> packetClass;
        final Method actionsMethod;
        final Method entriesMethod;
        final Constructor<?> rebuildCtor;
        final Constructor<?> singleCtor;
        final Object updateGameModeAction;

        /** accessors of the entry record's components, in component order */
        final Method[] partAccessors;
        final Constructor<?> entryCtor;
        /** position of the first UUID component */
        final int idPart;
        /** position of the {@code GameType} component */
        final int modePart;
        final Object spectator;
        final Map<GameMode, Object> modes = new EnumMap<>(GameMode.class);

        Nms() throws ReflectiveOperationException {
            // CraftPlayer sits in the entity package below the server class's package.
            getHandle = Class.forName(Bukkit.getServer().getClass().getPackageName()
                    + ".entity.CraftPlayer").getMethod("getHandle");

            Class<?> serverPlayer = Class.forName("net.minecraft.server.level.ServerPlayer");
            // getField finds only public fields, so a non-public connection field makes the whole
            // lookup fail.
            playerConnection = serverPlayer.getField("connection");
            networkManager = playerConnection.getType().getField("connection");
            channelField = networkManager.getType().getField("channel");
            // Checked here so the cast in channel() cannot fail later.
            if (!Channel.class.isAssignableFrom(channelField.getType())) {
                throw new NoSuchFieldException("Connection.channel is " + channelField.getType().getName());
            }
            sendPacket = playerConnection.getType().getMethod("send",
                    Class.forName("net.minecraft.network.protocol.Packet"));

            Class<?> packet = Class.forName("net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            packetClass = packet;

            Class<?> action = Class.forName(packet.getName() + "$Action");
            Class<?> entry = Class.forName(packet.getName() + "$Entry");
            Class<?> gameMode = Class.forName("net.minecraft.world.level.GameType");
            actionsMethod = packet.getMethod("actions");
            entriesMethod = packet.getMethod("entries");
            rebuildCtor = packet.getConstructor(EnumSet.class, List.class);
            // One-player constructor, used with UPDATE_GAME_MODE by refresh.
            singleCtor = packet.getConstructor(action, serverPlayer);
            updateGameModeAction = constant(action, "UPDATE_GAME_MODE");
            spectator = constant(gameMode, "SPECTATOR");
            for (GameMode m : GameMode.values()) {
                // Every Bukkit GameMode needs a GameType constant of the same name. Otherwise the
                // whole setup fails and the feature stays off.
                modes.put(m, constant(gameMode, m.name()));
            }

            // The entry is rebuilt component by component, so only the game mode changes.
            RecordComponent[] parts = entry.getRecordComponents();
            // getRecordComponents returns null for a class that is not a record.
            if (parts == null) throw new NoSuchMethodException(entry.getName() + " is no longer a record");
            partAccessors = new Method[parts.length];
            Class<?>[] partTypes = new Class<?>[parts.length];
            int id = -1, mode = -1;
            for (int i = 0; i < parts.length; i++) {
                partAccessors[i] = parts[i].getAccessor();
                partTypes[i] = parts[i].getType();
                // Only the first UUID component counts as the id.
                if (partTypes[i] == UUID.class && id < 0) id = i;
                // If several components have the game type, the last one wins.
                if (partTypes[i] == gameMode) mode = i;
            }
            if (id < 0 || mode < 0) throw new NoSuchFieldException(entry.getName() + " has no UUID or no game mode");
            idPart = id;
            modePart = mode;
            // Parameter types follow component order, which matches the canonical constructor.
            entryCtor = entry.getDeclaredConstructor(partTypes); // the canonical constructor
        }

        /** {@code null} if the player has no connection. */
        Channel channel(Player player) throws ReflectiveOperationException {
            // Null if the player has no packet listener or no connection yet, for example while
            // still joining or already gone.
            Object connection = playerConnection.get(getHandle.invoke(player));
            if (connection == null) return null;
            Object manager = networkManager.get(connection);
            return manager == null ? null : (Channel) channelField.get(manager);
        }

        Object withMode(Object entry, Object mode) throws ReflectiveOperationException {
            Object[] parts = new Object[partAccessors.length];
            for (int i = 0; i < parts.length; i++) {
                // Every component except the game mode is copied from the original entry.
                parts[i] = i == modePart ? mode : partAccessors[i].invoke(entry);
            }
            return entryCtor.newInstance(parts);
        }

        /** Looks up an enum constant by name. */
        private static Object constant(Class<?> enumClass, String name)
                throws NoSuchFieldException {
            // getEnumConstants returns null for a class that is not an enum, and that case ends in
            // the exception below.
            Object[] enumConstants = enumClass.getEnumConstants();
            if (enumConstants != null) {
                for (Object constant : enumConstants) if (((Enum<?>) constant).name().equals(name)) return constant;
            }
            throw new NoSuchFieldException(enumClass.getName() + "." + name);
        }
    }
}
