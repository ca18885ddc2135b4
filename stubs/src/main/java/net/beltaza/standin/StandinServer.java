// Stand-in of the Minecraft host: the server, driven line by line from a console or a test (own code).
package net.beltaza.standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.beltaza.standin.entity.CraftPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Action;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.Entry;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: {@link #start} loads the plug-ins of {@code <root>/plugins}, {@link #run}
 * performs console lines (see {@link Lines}) and returns the lines they printed.
 */
public final class StandinServer implements Server {
    private final Path root;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> echo;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinMessenger messenger = new StandinMessenger(this);
    private final StandinCommandMap commandMap = new StandinCommandMap(this);
    private final StandinBanList bans = new StandinBanList(this::saveState);
    private final ConsoleSender console = new ConsoleSender(this);
    private final PlayerData playerData = new PlayerData(this);
    private final List<World> worlds = List.of(new StandinWorld(this, "world", false), new StandinWorld(this, "world_nether", true));
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    private final Set<CraftPlayer> openedMenus = new LinkedHashSet<>();
    private final PlaceholderAPIPlugin papi;
    private final Lines lines = new Lines(this);
    private int connections;

    @SuppressWarnings("deprecation")
    private final UnsafeValues unsafe = () -> Nbt.DATA_VERSION;

    /** Builds the "id[component=snbt,!component]" item through the item bytes. */
    private final ItemFactory itemFactory = input -> {
        Object[] parsed = Nbt.parseItemString(input);
        Map<String, Object> tag = Nbt.compound();
        tag.put("id", parsed[0]);
        tag.put("count", 1);
        tag.put("components", parsed[1]);
        try {
            return ItemStack.deserializeBytes(Nbt.writeGzip(tag));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    };

    private StandinServer(Path root, Consumer<String> echo) {
        this.root = root.toAbsolutePath();
        this.echo = echo;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = new SimpleFormatter().formatMessage(r);
                int end = msg.startsWith("[") ? msg.indexOf("] ") : -1;
                print("[log] " + (end > 0 ? msg.substring(0, end + 1) : "[Server]") + " " + r.getLevel().getName() + " " + Out.strip(end > 0 ? msg.substring(end + 2) : msg));
                if (r.getThrown() == null) return;
                StringWriter trace = new StringWriter();
                r.getThrown().printStackTrace(new PrintWriter(trace));
                int frames = 0;
                for (String line : trace.toString().split("\\R")) {
                    if (!line.isBlank() && (!line.trim().startsWith("at ") || frames++ < 8)) print("[log]   " + line.trim());
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        papi = new PlaceholderAPIPlugin(this, root.resolve("plugins").toFile());
        for (String name : List.of("ban", "pardon", "op", "deop")) {
            commandMap.registerAll("minecraft", List.of(new StandinCommandMap.Builtin(this, name)));
        }
        loadState();
    }

    // ---- the test and console API

    /** Starts a server in {@code root}: copies the jars into its plugins folder, loads and enables every plug-in there. */
    public static StandinServer start(Path root, Path... pluginJars) throws IOException { return start(root, null, pluginJars); }

    /** As {@link #start(Path, Path...)}, handing every output line to {@code echo} as it is printed. */
    public static StandinServer start(Path root, Consumer<String> echo, Path... pluginJars) throws IOException {
        Files.createDirectories(root.resolve("plugins"));
        for (Path jar : pluginJars) {
            Path target = root.resolve("plugins").resolve(jar.getFileName());
            if (!Files.exists(target) || !Files.isSameFile(jar, target)) Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
        StandinServer server = new StandinServer(root, echo);
        Bukkit.setServer(server);
        server.logger.info("Starting the stand-in server (data version " + Nbt.DATA_VERSION + ") in " + server.root);
        server.loadPlugins();
        server.enablePlugins();
        server.settle();
        return server;
    }

    /** Performs console lines and returns the lines they printed. */
    public List<String> run(String... consoleLines) {
        int from = output.size();
        for (String line : consoleLines) lines.run(line);
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    /** Every line printed since the start. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** A file under the server folder as UTF-8 text, or null. */
    public String file(String path) {
        try {
            Path p = root.resolve(path);
            return Files.isRegularFile(p) ? new String(Files.readAllBytes(p), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public Path root() { return root; }
    public Player player(String name) { return getPlayerExact(name); }

    /** The plug-ins are disabled, everyone quits (saved), the class loaders are closed. */
    public void stop() {
        shutdownPlugins();
        scheduler.shutdown();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public void print(String line) {
        output.add(line);
        if (echo != null) echo.accept(line);
    }

    public StandinCommandMap getCommandMap() { return commandMap; }

    /** A menu was opened: it is printed at the end of the console line. */
    public void menuOpened(CraftPlayer p) { openedMenus.add(p); }

    void showMenus() {
        List<CraftPlayer> players = new ArrayList<>(openedMenus);
        openedMenus.clear();
        for (CraftPlayer p : players) p.showMenu();
    }

    // ---- plug-ins

    void loadPlugins() {
        pluginManager.add(papi);
        File[] jars = root.resolve("plugins").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            // Plug-ins load in file-name order. Bukkit orders them by their declared depend,
            // softdepend and loadbefore entries, so here a dependency may load and enable after
            // the plug-in that needs it.
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    pluginManager.add(pluginManager.loader.loadPlugin(jar));
                } catch (InvalidPluginException | RuntimeException | LinkageError e) {
                    logger.log(Level.SEVERE, "Could not load 'plugins/" + jar.getName() + "'", e);
                }
            }
        }
        for (Plugin p : pluginManager.plugins.values()) {
            try {
                logger.info("Loading " + p.getDescription().getFullName());
                p.onLoad();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, t.getMessage() + " initializing " + p.getDescription().getFullName() + " (Is it up to date?)", t);
            }
        }
    }

    void enablePlugins() { for (Plugin p : List.copyOf(pluginManager.plugins.values())) pluginManager.enablePlugin(p); }

    void disablePlugins() {
        List<Plugin> list = new ArrayList<>(pluginManager.plugins.values());
        Collections.reverse(list);
        for (Plugin p : list) pluginManager.disablePlugin(p);
    }

    /** For restart and stop, as a server shuts down: the plug-ins are disabled, then everyone quits (saved), then the plug-ins are dropped. */
    void shutdownPlugins() {
        disablePlugins();
        for (CraftPlayer p : List.copyOf(online.values())) quit(p, null);
        for (Plugin p : pluginManager.plugins.values()) {
            if (!(p instanceof JavaPlugin)) continue;
            commandMap.unregisterPrefix(p.getName());
            pluginManager.loader.closePlugin(p);
        }
        pluginManager.clear();
    }

    void restart() {
        shutdownPlugins();
        loadPlugins();
        enablePlugins();
    }

    // ---- ticks

    void tick() { scheduler.tick(); }

    /**
     * One tick, then more (20 at most) while one-shot tasks are due next tick; in between it waits
     * (3 s at most) until no thread is running the plug-ins' code, so work that the plug-ins hand
     * to their own threads is done and what it scheduled runs.
     */
    void settle() {
        tick();
        long deadline = System.currentTimeMillis() + 3000;
        for (int ticks = 1, idle = 0; ticks < 20 && idle < 2 && System.currentTimeMillis() < deadline; ) {
            if (scheduler.oneShotDueNext()) {
                tick();
                ticks++;
                idle = 0;
            } else {
                idle = pluginCodeRunning() ? 0 : idle + 1;
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Whether another thread runs (or waits for a lock in) a class of a plug-in jar. */
    private boolean pluginCodeRunning() {
        Set<String> jars = new java.util.HashSet<>();
        for (Plugin p : pluginManager.plugins.values()) if (p instanceof JavaPlugin) jars.add(p.getClass().getClassLoader().getName());
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread() || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED) continue;
            for (StackTraceElement frame : e.getValue()) if (jars.contains(frame.getClassLoaderName())) return true;
        }
        return false;
    }

    // ---- players

    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    PlayerData playerData() { return playerData; }
    public StandinBanList bans() { return bans; }
    public Map<String, Boolean> permissions(UUID id) { return permissions.computeIfAbsent(id, k -> new HashMap<>()); }
    public boolean isOp(UUID id) { return ops.contains(id); }

    public void setOp(UUID id, boolean op) {
        if (op ? ops.add(id) : ops.remove(id)) saveState();
    }

    /** PlayerLoginEvent, player data, PlayerJoinEvent, join line, tab lists. */
    void join(String name, InetAddress address) {
        CraftPlayer p = new CraftPlayer(this, name, offlineId(name), new InetSocketAddress(address, 50000 + ++connections), ((StandinWorld) worlds.get(0)).spawn());
        // Only PlayerLoginEvent is fired. A Bukkit server fires AsyncPlayerPreLoginEvent before
        // it, so listeners of that event never run here.
        PlayerLoginEvent login = new PlayerLoginEvent(p);
        StandinBanList.Entry ban = bans.entry(name);
        if (ban != null) login.disallow(PlayerLoginEvent.Result.KICK_BANNED, "You are banned from this server.\nReason: " + ban.getReason());
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[" + name + "] kicked: " + Out.strip(login.getKickMessage()).replace("\n", " / "));
            return;
        }
        p.setPlayedBefore(playerData.load(p));
        online.put(name.toLowerCase(Locale.ROOT), p);
        p.setOnline(true);
        PlayerJoinEvent join = new PlayerJoinEvent(p, "\u00A7e" + p.getDisplayName() + " joined the game");
        pluginManager.callEvent(join);
        List<CraftPlayer> visible = new ArrayList<>();
        for (CraftPlayer q : online.values()) {
            if (q.canSee(p) && join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) q.sendMessage(join.getJoinMessage());
            if (p.canSee(q)) visible.add(q);
            if (q != p && q.canSee(p)) sendAdd(q, List.of(p));
        }
        sendAdd(p, visible);
    }

    /** PlayerQuitEvent, the open menu closed, player data saved, quit line, tab lists. */
    void quit(CraftPlayer p, String quitMessage) {
        if (!p.isOnline()) return;
        PlayerQuitEvent quit = new PlayerQuitEvent(p, quitMessage != null ? quitMessage : "\u00A7e" + p.getDisplayName() + " left the game");
        pluginManager.callEvent(quit);
        p.closeInventory();
        online.remove(p.getName().toLowerCase(Locale.ROOT));
        p.setOnline(false);
        playerData.save(p);
        for (CraftPlayer q : online.values()) {
            if (q.canSee(p) && quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) q.sendMessage(quit.getQuitMessage());
            sendRemove(q, p.getUniqueId());
        }
    }

    public void kick(CraftPlayer p, String message) {
        if (!p.isOnline()) return;
        // No PlayerKickEvent is fired. In Bukkit a kick fires it before the quit, and a listener
        // can cancel the kick or change its message.
        print("[" + p.getName() + "] kicked: " + Out.strip(message).replace("\n", " / "));
        quit(p, null);
    }

    /** What a player types: a command (after PlayerCommandPreprocessEvent) or a chat line (AsyncPlayerChatEvent). */
    public void playerChat(CraftPlayer p, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) dispatchCommand(p, event.getMessage().substring(1));
            return;
        }
        // The event is flagged asynchronous but is fired on the calling thread; Bukkit fires
        // AsyncPlayerChatEvent for player chat off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message, new LinkedHashSet<>(online.values()));
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), p.getDisplayName(), event.getMessage());
        // Only the recipients get the line; Bukkit also writes the formatted chat line to the
        // console.
        for (Player r : event.getRecipients()) r.sendMessage(line);
    }

    // ---- the tab list packets: sent through each viewer's channel

    /** One player's changed entry to every player who can see them (them included). */
    public void sendInfo(CraftPlayer p, Action action) {
        if (!p.isOnline()) return;
        ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(action, p.getHandle());
        for (CraftPlayer v : List.copyOf(online.values())) if (v == p || v.canSee(p)) v.getHandle().connection.send(packet);
    }

    public void sendAdd(CraftPlayer viewer, List<CraftPlayer> players) {
        List<ServerPlayer> handles = new ArrayList<>();
        for (CraftPlayer p : players) handles.add(p.getHandle());
        viewer.getHandle().connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(handles));
    }

    public void sendRemove(CraftPlayer viewer, UUID id) { viewer.getHandle().connection.send(new ClientboundPlayerInfoRemovePacket(List.of(id))); }

    /** A packet arrives at a client: its tab list follows it. */
    public void receive(Player viewer, Object packet) {
        Map<UUID, Entry> tab = ((CraftPlayer) viewer).tabList;
        if (packet instanceof ClientboundPlayerInfoRemovePacket remove) remove.profileIds().forEach(tab::remove);
        if (!(packet instanceof ClientboundPlayerInfoUpdatePacket update)) return;
        Set<Action> a = update.actions();
        for (Entry e : update.entries()) {
            Entry old = tab.get(e.profileId());
            tab.put(e.profileId(), a.contains(Action.ADD_PLAYER) || old == null ? e : new Entry(e.profileId(), old.profileName(),
                    a.contains(Action.UPDATE_GAME_MODE) ? e.gameMode() : old.gameMode(), a.contains(Action.UPDATE_DISPLAY_NAME) ? e.displayName() : old.displayName()));
        }
    }

    // ---- ops and bans on disk

    private File stateFile() { return root.resolve("server-state.yml").toFile(); }

    private void loadState() {
        YamlConfiguration state = YamlConfiguration.loadConfiguration(stateFile());
        for (String id : state.getStringList("ops")) ops.add(UUID.fromString(id));
        ConfigurationSection section = state.getConfigurationSection("bans");
        for (String key : section == null ? Set.<String>of() : section.getKeys(false)) {
            ConfigurationSection b = section.getConfigurationSection(key);
            bans.entries.put(key, new StandinBanList.Entry(b.getString("name"), b.getString("reason")));
        }
    }

    private synchronized void saveState() {
        YamlConfiguration state = new YamlConfiguration();
        state.set("ops", ops.stream().map(UUID::toString).toList());
        for (Map.Entry<String, StandinBanList.Entry> e : bans.entries.entrySet()) {
            StandinBanList.Entry b = e.getValue();
            state.set("bans." + e.getKey() + ".name", b.getTarget());
            state.set("bans." + e.getKey() + ".reason", b.getReason());
        }
        try {
            state.save(stateFile());
        } catch (IOException e) {
            logger.warning("Could not save " + stateFile() + ": " + e);
        }
    }

    // ---- Server

    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    @Override public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(UUID id) {
        for (CraftPlayer p : online.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** Never null: an unknown id gives an offline player that has not played. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandinOfflinePlayer(this, id);
    }

    OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : getOfflinePlayer(offlineId(name));
    }

    /** Every player with a data file, and the online ones. */
    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        Map<UUID, OfflinePlayer> all = new LinkedHashMap<>();
        for (UUID id : playerData.known()) all.put(id, getOfflinePlayer(id));
        for (CraftPlayer p : online.values()) all.putIfAbsent(p.getUniqueId(), p);
        return all.values().toArray(new OfflinePlayer[0]);
    }

    @Override public List<World> getWorlds() { return worlds; }

    World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    @Override
    public World getWorld(UUID id) {
        for (World w : worlds) if (w.getUID().equals(id)) return w;
        return null;
    }

    /**
     * The same name list is returned for every type, IP bans included; Bukkit gives a separate
     * list for Type.IP.
     */
    @Override public BanList getBanList(BanList.Type type) { return bans; }
    @Override public UnsafeValues getUnsafe() { return unsafe; }
    @Override public ItemFactory getItemFactory() { return itemFactory; }

    @Override
    public StandinWorld.Data createBlockData(String data) {
        int bracket = data.indexOf('[');
        Material m = Material.matchMaterial(bracket < 0 ? data : data.substring(0, bracket));
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Could not parse data: " + data);
        // The text in brackets is kept unchecked; Bukkit parses the block state properties and
        // throws IllegalArgumentException for an unknown property or value.
        return new StandinWorld.Data(m, bracket < 0 ? "" : data.substring(bracket).trim());
    }

    @Override public StandinScheduler getScheduler() { return scheduler; }
    @Override public StandinPluginManager getPluginManager() { return pluginManager; }
    @Override public StandinMessenger getMessenger() { return messenger; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandinInventory(size, owner, title);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (commandMap.dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand pc ? pc : null;
    }
}
