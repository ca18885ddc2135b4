/*
 * Wires up the staff toolbox: start() builds settings and storage, creates every module, registers
 * them as event listeners, binds command executors, and only then starts the modules that run on
 * their own. stop() undoes this in a fixed order, with storage closed last. reload() swaps the
 * settings and menus and restarts modules without touching storage. Per-command switches work in
 * two stages: beforeEnable() withholds switched-off commands from registration, and
 * befehleAbgleichen() later edits the server's known-commands map to hide or show the commands
 * this plugin owns. The rest are helpers that modules and commands share for permissions,
 * messages, sounds and cross-region scheduling.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.staff.lib.config.ConfigFile;
import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.gui.MenuConfig;
import net.beltaza.staff.lib.gui.MenuListener;
import net.beltaza.staff.lib.gui.Menus;
import net.beltaza.staff.lib.platform.Players;
import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.platform.Teleports;
import net.beltaza.staff.lib.storage.StorageFactory;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** The standalone entry point: boilerplate in the base, every module here. */
public final class StaffPlugin extends StaffBase {

    /**
     * Replaced as a whole on every reload. Methods copy it into a local `s` so that one call works
     * from a single snapshot even if a reload swaps it halfway through.
     */
    private volatile Settings settings;
    /**
     * Created once in start() and never replaced by reload(), so stored reports and history
     * survive a reload.
     */
    private StaffStore store;

    private Vanish vanish;
    private Spectate spectate;
    private TabMask tabMask;
    private Freeze freeze;
    private StaffChat staffChat;
    private CommandSpy commandSpy;
    private SignSpy signSpy;
    private Reports reports;
    private CheckLog checkLog;
    private Alts alts;
    private OfflineInventories offline;
    private Nick nick;
    private PlayerAlert playerAlert;
    private Stashes stashes;
    private OpGuard opGuard;

    /**
     * Kept so that section() can name the file's path in its warning. Reassigned on every
     * loadMenus() call.
     */
    private ConfigFile reportsMenuFile;
    private ConfigFile staffMenuFile;
    /**
     * Written by loadMenus() and read through the getters below. Volatile so that code reading
     * them sees the configs from the latest reload.
     */
    private volatile MenuConfig reportsMenu;
    private volatile MenuConfig staffMenu;
    private volatile MenuConfig playersMenu;
    private volatile MenuConfig playerMenu;

    /**
     * Every listener passed to register(). stop() unregisters exactly these and then clears the
     * list so a later start begins empty.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /** All commands the plugin.yml declares, read before any of them is withheld. */
    private List<String> allCommandNames;

    /**
     * Order matters: settings come before the store because store.load() takes its retention
     * values from them, and menus are loaded before the menu listener and commands that read them.
     */
    @Override
    protected void start() {
        settings = new Settings(config().yaml(), getLogger());
        store = new StaffStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        // Both values come from settings: how long closed reports are kept, and how far IP history
        // reaches.
        store.load(settings.reportDeleteClosedAfterMillis, settings.checkIpHistoryMillis);

        // Creation first, startup second.
        vanish = new Vanish(this);
        spectate = new Spectate(this);
        tabMask = new TabMask(this);
        freeze = new Freeze(this);
        staffChat = new StaffChat(this);
        commandSpy = new CommandSpy(this);
        signSpy = new SignSpy(this);
        reports = new Reports(this);
        checkLog = new CheckLog(this);
        alts = new Alts(this);
        offline = new OfflineInventories(this);
        nick = new Nick(this);
        playerAlert = new PlayerAlert(this);
        stashes = new Stashes(this);
        opGuard = new OpGuard(this);

        // Runs before any command is bound, so the menu getters never return null to a command.
        loadMenus();

        // Menu sounds come from the current settings. reload() calls this again so new sound
        // settings reach open and future menus.
        MenuListener.useSounds(this, settings.sounds);
        register(new MenuListener(this));

        register(vanish);
        register(spectate);
        register(tabMask);
        register(freeze);
        register(staffChat);
        register(commandSpy);
        register(signSpy);
        register(new SignFilter(this));
        register(checkLog);
        register(alts);
        register(opGuard);
        register(offline);
        register(nick);
        register(playerAlert);
        register(stashes);

        // Incoming messages on the client brand channel go to checkLog, which is also registered
        // as an ordinary listener above. stop() unregisters every incoming channel of this plugin
        // at once.
        getServer().getMessenger().registerIncomingPluginChannel(this, "minecraft:brand", checkLog);

        // Hooks in only when that plugin is installed. A refused registration is logged and
        // everything else carries on.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (StaffPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skstaff_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // A command withheld by its switch has no PluginCommand, so bind() returns quietly for it.
        // Executors that are modules themselves (alts, playerAlert, stashes) also become tab
        // completers there.
        bind("vanish", new VanishCommand(this));
        bind("spectate", new SpectateCommand(this));
        bind("invsee", new InvseeCommand(this, InvseeMenu.Kind.PLAYER));
        bind("ecsee", new InvseeCommand(this, InvseeMenu.Kind.ENDER));
        bind("sudo", new SudoCommand(this));
        bind("freeze", new FreezeCommand(this, false));
        bind("ss", new FreezeCommand(this, true));
        bind("sc", new StaffChatCommand(this));
        bind("cmdspy", new SpyCommand(this, false));
        bind("signspy", new SpyCommand(this, true));
        bind("report", new ReportCommand(this, false));
        bind("reports", new ReportCommand(this, true));
        bind("staffmod", new StaffModCommand(this));
        bind("ip", new IpCommand(this));
        bind("alts", alts);
        bind("clearchat", new ClearChatCommand(this));
        bind("nick", new NickCommand(this));
        bind("playeralert", playerAlert);
        bind("spawnstash", stashes);
        bind("skstaff", new AdminCommand(this));

        // vanish is the only module with an init() step, and it runs before start(). The start()
        // calls are the ones reload() repeats.
        vanish.init();
        vanish.start();
        spectate.start();
        freeze.start();
        nick.start();

        // Switched-off commands hidden right away (registration withheld at startup), and
        // plugins loading alongside us are caught as well.
        befehleAbgleichen();
        // The second pass goes through the global scheduler rather than running inline, so
        // commands that other plugins registered in the meantime are compared against the switches
        // as well.
        Scheduler.global(this, this::befehleAbgleichen);

        // The summary lists only modules whose switches are on, and it adds the Folia marker when
        // Scheduler reports that platform.
        getLogger().info("Staff toolbox ready: " + summary()
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    /**
     * Listeners go first so that no event reaches a module while it is being torn down. Each
     * module is null-checked to cover a start() that failed before that module was created.
     */
    @Override
    protected void stop() {
        for (Listener listener : listeners) {
            HandlerList.unregisterAll(listener);
        }
        listeners.clear();
        if (opGuard != null) {
            opGuard.stoppeWache();
        }
        if (spectate != null) {
            spectate.shutdown();
        }
        if (tabMask != null) {
            tabMask.shutdown();
        }
        // Removes every incoming channel this plugin registered, including the brand channel
        // handled by checkLog.
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        if (vanish != null) {
            vanish.stop();
            vanish.vermerkeAbraeumen();
            vanish.tagsAbraeumen();
        }
        if (freeze != null) {
            // A frozen player shall not carry a flight of ours out of the reload.
            freeze.stop();
            freeze.releaseAllFlight();
        }
        // Closes only open menus whose holder is a Menu owned by this plugin. Menus of other
        // plugins stay open.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        if (offline != null) {
            offline.shutdown();
        }
        // Stashes are saved before store.shutdown() runs.
        if (stashes != null) {
            stashes.save();
        }
        // Closed last, after every module that might still write to it has stopped.
        if (store != null) {
            store.shutdown();
        }
    }

    /** Reloads config and menus; storage stays untouched. */
    void reload() {
        // Re-reads the config file before Settings is rebuilt from it. Storage and module
        // instances stay as they are, and only the listed modules are restarted.
        reloadConfigFile();
        settings = new Settings(config().yaml(), getLogger());
        MenuListener.useSounds(this, settings.sounds);
        loadMenus();
        vanish.start();
        spectate.start();
        freeze.start();
        nick.start();
        opGuard.load();
        // Applies command switches that changed in the reloaded config. Commands that were
        // withheld at startup can only produce the restart warning.
        befehleAbgleichen();
    }

    // ---- per-command ON/OFF switches ----------------------------------------------------

    /** Commands the plugin.yml declares but which have not been registered because of a switch. */
    private final java.util.Set<String> notRegistered = new java.util.HashSet<>();
    /** The commands we registered ourselves - only ever manipulate these here. */
    private Map<String, org.bukkit.command.PluginCommand> ourCommands;

    /**
     * Runs before the base enables the plugin, because withholding commands from registration only
     * works before the command map has been filled.
     */
    @Override
    protected void beforeEnable() {
        // Only on the real platform.
        if (!(this instanceof org.bukkit.plugin.java.JavaPlugin)) return;

        // Read before touching the command map: this list no longer carries the
        // switched-off commands once the first one has been withheld.
        allCommandNames = List.copyOf(getDescription().getCommands().keySet());

        // filter() returns null when it cannot withhold anything. The commands then stay
        // registered at first, and the first befehleAbgleichen() pass hides them.
        CommandSwitches.Dropped dropped =
                new CommandSwitches(config().yaml()).filter(getDescription());
        if (dropped == null) {
            getLogger().warning("Could not leave switched-off commands out of the registration"
                    + " - they are released right after startup instead.");
            return;
        }
        // Records every withheld command, so bind() knows its missing PluginCommand is expected
        // and befehleAbgleichen() can warn when one is switched back on.
        notRegistered.addAll(dropped.commands());
        if (!dropped.isEmpty()) {
            List<String> withAliases = new ArrayList<>(dropped.commands());
            withAliases.addAll(dropped.aliases());
            getLogger().info("Not registering /" + String.join(", /", withAliases)
                    + " (switched off) - other plugins may use them.");
        }
    }

    /**
     * Hides switched-off commands and lets switched-on ones reappear.
     * Nothing else may be changed here, other plugins register their own commands as well.
     */
    private void befehleAbgleichen() {
        // A fresh CommandSwitches is built on every pass, so the switch state always comes from
        // the config that is currently loaded.
        CommandSwitches schalter = new CommandSwitches(config().yaml());

        // Built once and kept for the plugin's lifetime. It uses the list saved in beforeEnable()
        // when there is one, because the live description no longer lists withheld commands.
        // getCommand() returns null for those, so they never enter the map.
        if (ourCommands == null) {
            ourCommands = new LinkedHashMap<>();
            for (String name : allCommandNames != null
                    ? allCommandNames : List.copyOf(getDescription().getCommands().keySet())) {
                org.bukkit.command.PluginCommand command = getCommand(name);
                if (command != null) {
                    ourCommands.put(name, command);
                }
            }
        }

        // A command that was switched back on cannot reappear without restart:
        // it was never registered or bound.
        List<String> nachStart = new ArrayList<>();
        // Commands withheld at startup were never registered or bound, so switching one on can
        // only be reported. Example: if /nick was withheld and is now on, the warning names /nick.
        for (String name : notRegistered) {
            if (schalter.wanted(name)) {
                nachStart.add(name);
            }
        }
        if (!nachStart.isEmpty()) {
            getLogger().warning("/" + String.join(", /", nachStart)
                    + " was switched on, but was not registered at startup - restart the server to get it.");
        }

        // A null map means the reflective lookup failed and the failure has been logged. The pass
        // stops here and leaves all commands as they are.
        Map<String, Command> known = bekannteBefehle();
        if (known == null) {
            return;
        }

        // Taken from the owning plugin of the first registered command when there is one,
        // otherwise from getName(), and lower-cased with the ROOT locale so the result does not
        // depend on the server's language. Example: a plugin named StaffTools gives "stafftools".
        String ourPluginName = (ourCommands.isEmpty()
                ? getName()
                : ourCommands.values().iterator().next().getPlugin().getName())
                .toLowerCase(Locale.ROOT);
        // apply() returns true only when it changed the map. Only then is every player's command
        // list resent.
        if (schalter.apply(ourCommands, known, ourPluginName)) {
            // Resend the command list so clients update their tab completion.
            Players.each(this, Player::updateCommands);
        }
    }

    /**
     * The server's known-commands map, fetched via reflection.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Command> bekannteBefehle() {
        // The server's getCommandMap method and the known-commands field are both reached
        // reflectively. The loop walks up the superclass chain because the field may be declared
        // on a parent of the command map's runtime class.
        try {
            Object karte = getServer().getClass().getMethod("getCommandMap").invoke(getServer());
            for (Class<?> klasse = karte.getClass(); klasse != null; klasse = klasse.getSuperclass()) {
                try {
                    java.lang.reflect.Field feld = klasse.getDeclaredField("knownCommands");
                    feld.setAccessible(true);
                    return (Map<String, Command>) feld.get(karte);
                } catch (NoSuchFieldException ignore) {
                    // Search further up the class hierarchy.
                }
            }
            // No class in the chain declares the field, so the caller skips applying the switches.
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            getLogger().warning("Could not release switched-off commands: " + e);
            return null;
        }
    }


    /**
     * Each menu file is reloaded from disk on every call. The staff file holds three menus in its
     * main, players and player sections, and each is read with the same layout key.
     */
    private void loadMenus() {
        reportsMenuFile = new ConfigFile(this, "menu-reports.yml").load(true);
        reportsMenu = MenuConfig.load(reportsMenuFile.yaml(), "menu.layout", getLogger());

        staffMenuFile = new ConfigFile(this, "menu-staff.yml").load(true);
        staffMenu = MenuConfig.load(section(staffMenuFile, "main"), "menu.layout", getLogger());
        playersMenu = MenuConfig.load(section(staffMenuFile, "players"), "menu.layout", getLogger());
        playerMenu = MenuConfig.load(section(staffMenuFile, "player"), "menu.layout", getLogger());
    }

    /**
     * Never returns null. A missing section is logged and replaced by a new empty one, so
     * MenuConfig.load() still gets a section and that menu simply comes up empty.
     */
    private ConfigurationSection section(ConfigFile file, String path) {
        ConfigurationSection section = file.yaml().getConfigurationSection(path);
        if (section == null) {
            getLogger().warning(file.realPath() + " has no `" + path + ":` section - that menu is empty.");
            section = file.yaml().createSection(path);
        }
        return section;
    }

    /**
     * Registers the listener with the server and remembers it so stop() can unregister it.
     */
    private void register(Listener listener) {
        getServer().getPluginManager().registerEvents(listener, this);
        listeners.add(listener);
    }

    /**
     * Some modules count only together with another one: screenshare needs freeze, and alts needs
     * check. Example: if only vanish and freeze are on, the result is "vanish, freeze".
     */
    private String summary() {
        Settings s = settings;
        StringBuilder sb = new StringBuilder();
        on(sb, s.vanishEnabled, "vanish");
        on(sb, s.spectateEnabled, "spectate");
        on(sb, s.invseeEnabled, "invsee");
        on(sb, s.freezeEnabled, "freeze");
        on(sb, s.ssEnabled && s.freezeEnabled, "screenshare");
        on(sb, s.staffchatEnabled, "staff chat");
        on(sb, s.cmdspyEnabled, "cmdspy");
        on(sb, s.signspyEnabled, "signspy");
        on(sb, s.signFilter.active(), "sign filter");
        on(sb, s.reportsEnabled, "reports");
        on(sb, s.checkEnabled, "check");
        on(sb, s.ipEnabled, "ip");
        on(sb, s.altsEnabled && s.checkEnabled, "alts");
        on(sb, s.clearchatEnabled, "clearchat");
        on(sb, s.nickEnabled, "nick");
        on(sb, s.playerAlertEnabled, "playeralert");
        on(sb, s.stashEnabled, "spawnstash");
        return sb.length() == 0 ? "nothing - every module is off" : sb.toString();
    }

    /**
     * Adds a comma before every name except the first, so the list never starts with a separator.
     */
    private static void on(StringBuilder sb, boolean enabled, String name) {
        if (enabled) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
    }

    // ---- module access --------------------------------------------------------------------

    Settings settings() {
        return settings;
    }

    StaffStore store() {
        return store;
    }

    Vanish vanish() {
        return vanish;
    }

    Spectate spectate() {
        return spectate;
    }

    TabMask tabMask() {
        return tabMask;
    }

    Freeze freeze() {
        return freeze;
    }

    StaffChat staffChat() {
        return staffChat;
    }

    CommandSpy commandSpy() {
        return commandSpy;
    }

    SignSpy signSpy() {
        return signSpy;
    }

    Reports reports() {
        return reports;
    }

    CheckLog checkLog() {
        return checkLog;
    }

    OfflineInventories offline() {
        return offline;
    }

    Nick nick() {
        return nick;
    }

    // ---- shared services referenced by several commands ----------------------------------

    MenuConfig reportsMenu() {
        return reportsMenu;
    }

    MenuConfig staffMenu() {
        return staffMenu;
    }

    MenuConfig playersMenu() {
        return playersMenu;
    }

    MenuConfig playerMenu() {
        return playerMenu;
    }

    /**
     * Fills the two status placeholders. The frozen state uses its own free/frozen words, and the
     * vanished state uses the shared active/inactive words from statusWord().
     */
    Map<String, String> playerState(Player target) {
        Settings s = settings;
        return Map.of(
                "frozen", freeze.frozen(target) ? s.statusFrozen : s.statusFree,
                "vanished", statusWord(vanish.vanished(target)));
    }

    // The player count must not confirm for everyone that vanished players are online.
    int visibleOnline(Player viewer) {
        // Viewers with the vanish-see permission, or any viewer when that permission is empty, get
        // the true total. Example: 20 online with 3 vanished shows 17 to others, and Math.max
        // keeps the result from going below zero.
        int total = Bukkit.getOnlinePlayers().size();
        if (has(viewer, settings.permVanishSee)) {
            return total;
        }
        return Math.max(0, total - vanish.onlineVanished());
    }

    /**
     * The checks run in this order: feature switch, permission, self-target. Editing inside the
     * menu needs a separate permission, so a viewer without it only gets a view.
     */
    void openInvsee(Player viewer, Player target, InvseeMenu.Kind kind) {
        Settings s = settings;
        if (!s.invseeEnabled) {
            tell(viewer, "feature-disabled");
            return;
        }
        if (!require(viewer, s.permInvsee)) {
            return;
        }
        if (viewer.getUniqueId().equals(target.getUniqueId())) {
            tell(viewer, "invsee-self");
            cue(viewer, "deny");
            return;
        }
        boolean editable = has(viewer, s.permInvseeEdit);
        new InvseeMenu(viewer, this, target, kind, editable).open();
    }

    /** Staff notification by key: logged to console if enabled, sent to holders of the notify
     *  permission except the player given as target. */
    void notifyStaff(String key, Map<String, String> placeholders, java.util.UUID targetUuid) {
        Settings s = settings;
        // line() returns null for a missing message, and in that case nothing is logged or sent.
        String text = line(key, placeholders);
        if (text == null) {
            return;
        }
        if (s.notifyLogToConsole) {
            getLogger().info(net.beltaza.staff.lib.text.Text.strip(text));
        }
        // An empty notify permission turns off in-game delivery, but the console line above has
        // already been written.
        if (s.permNotify.isEmpty()) {
            return;
        }
        // A null targetUuid excludes nobody. Otherwise the player the notice is about never gets
        // it, even when they hold the permission.
        sendTo(text, p -> (targetUuid == null || !targetUuid.equals(p.getUniqueId()))
                && p.hasPermission(s.permNotify), "notify");
    }

    /**
     * The online list is copied on the global queue, and each matching player is then messaged on
     * their own entity scheduler. The isOnline() check is repeated there because a player can
     * leave between the two steps. A null soundKey sends text only.
     */
    void sendTo(String text, java.util.function.Predicate<Player> filter, String soundKey) {
        Scheduler.global(this, () -> {
            for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (!filter.test(player)) {
                    continue;
                }
                Scheduler.atEntity(this, player, () -> {
                    if (player.isOnline()) {
                        player.sendMessage(text);
                        if (soundKey != null) {
                            cue(player, soundKey);
                        }
                    }
                });
            }
        });
    }

    /** Staff alert: clickable chat line (hover shows the command), title and sound — each on the player's own region. */
    void alertStaff(String key, Map<String, String> placeholders, String command, UUID except,
                    String title, String subtitle) {
        // command, title and subtitle must not be null; an empty string means that part is absent.
        // A null text still lets a title go out, and nothing is sent only when text, title and
        // subtitle are all absent.
        Settings s = settings;
        String text = line(key, placeholders);
        if (text != null && s.notifyLogToConsole) {
            getLogger().info(net.beltaza.staff.lib.text.Text.strip(text));
        }
        if (s.permNotify.isEmpty() || (text == null && title.isEmpty() && subtitle.isEmpty())) {
            return;
        }
        // The hover shows only when there is a command and the hover message is not empty.
        // Otherwise sendClickable() gets a null hover.
        String hoverText = command.isEmpty() ? "" : rawLine("alert-hover", Map.of("command", command));
        String hover = hoverText.isEmpty() ? null : hoverText;
        boolean hasTitle = !title.isEmpty() || !subtitle.isEmpty();
        Scheduler.global(this, () -> {
            for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
                // Unlike notifyStaff(), this does not go through sendTo(), because each recipient
                // may get a clickable line, a title and a sound together.
                if (player.getUniqueId().equals(except) || !player.hasPermission(s.permNotify)) {
                    continue;
                }
                Scheduler.atEntity(this, player, () -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    if (text != null) {
                        if (command.isEmpty()) {
                            player.sendMessage(text);
                        } else {
                            net.beltaza.staff.lib.text.Text.sendClickable(player, text, command, hover);
                        }
                    }
                    if (hasTitle) {
                        // Fade in, stay and fade out are given in ticks: 5 + 60 + 15 = 80 ticks,
                        // about four seconds at 20 ticks per second.
                        player.sendTitle(title, subtitle, 5, 60, 15);
                    }
                    // The alert sound always plays for a recipient, whether the alert carried a
                    // text, a title, or both.
                    cue(player, "alert");
                });
            }
        });
    }

    /** Raw text with placeholders filled and colours applied, without message prefix. */
    String rawText(String template, Map<String, String> placeholders) {
        // Placeholders are filled in first and colours applied afterwards.
        return net.beltaza.staff.lib.text.Text.chat(
                net.beltaza.staff.lib.text.Text.apply(template, placeholders));
    }

    /** Sends a translated line and a sound to a player on their own region.
     *  A missing line and an empty sound send nothing. */
    void tellLater(Player player, String key, Map<String, String> placeholders, String sound) {
        // Text and sound are worked out before scheduling, so a call with nothing to send never
        // queues a task.
        String text = line(key, placeholders);
        boolean soundOn = sound != null && !sound.isEmpty();
        if (text == null && !soundOn) {
            return;
        }
        Scheduler.atEntity(this, player, () -> {
            if (!player.isOnline()) {
                return;
            }
            if (text != null) {
                player.sendMessage(text);
            }
            if (soundOn) {
                cue(player, sound);
            }
        });
    }

    /** Visits every player, each on their own region — from the global queue. */
    void forEachOnline(java.util.function.Consumer<Player> action) {
        // The global queue hands each player's action to Players.each, which runs it on that
        // player's own region.
        Scheduler.global(this, () -> Players.each(this, action));
    }

    /**
     * The name is taken up front so the not-online message still has it after the target has left.
     * Location and teleport are handled on separate regions, and the outcome callback from
     * Teleports.nach sends either a success or a failure line.
     */
    void teleportTo(Player actor, Player target) {
        String name = target.getName();
        Scheduler.atEntity(this, target, () -> {
            if (!target.isOnline()) {
                tellLater(actor, "not-online", Map.of("player", name), "deny");
                return;
            }
            // Copy taken on the target region, teleport commanded on the actor's.
            Location destination = target.getLocation().clone();
            Scheduler.atEntity(this, actor, () -> {
                if (!actor.isOnline()) {
                    return;
                }
                Teleports.nach(this, actor, destination, ok -> {
                    if (ok) {
                        tell(actor, "teleported", Map.of("player", name));
                    } else {
                        tell(actor, "teleport-failed", Map.of("player", name));
                    }
                });
            });
        });
    }

    /**
     * Reads settings on every call, so sounds follow the latest reload.
     */
    void cue(Player player, String cue) {
        settings.sounds.play(player, cue);
    }

    /**
     * A null or empty permission lets every sender through.
     */
    boolean has(CommandSender sender, String permission) {
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /**
     * On refusal it tells the sender and plays the deny sound for players only, then returns false
     * so the caller can stop.
     */
    boolean require(CommandSender sender, String permission) {
        if (has(sender, permission)) {
            return true;
        }
        tell(sender, "no-permission");
        cueIfPlayer(sender, "deny");
        return false;
    }

    void cueIfPlayer(CommandSender sender, String cue) {
        if (sender instanceof Player player) {
            cue(player, cue);
        }
    }

    String statusWord(boolean on) {
        Settings s = settings;
        return on ? s.statusActive : s.statusInactive;
    }

    /**
     * The console name comes from the console-name config key, and "Console" is used when that key
     * is missing.
     */
    String nameOf(CommandSender sender) {
        return sender instanceof Player player ? player.getName() : config().yaml().getString("console-name", "Console");
    }

    /**
     * Matches the exact name only. A null return has already told the sender and played the deny
     * sound, so callers only need to stop.
     */
    Player online(CommandSender sender, String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            tell(sender, "not-online", Map.of("player", name));
            cueIfPlayer(sender, "deny");
        }
        return player;
    }

    List<String> completePlayers(CommandSender sender, String input) {
        return Players.visibleNames(sender, input);
    }

    /**
     * An executor that also implements TabCompleter is set in both roles. A missing command is
     * reported as severe unless it is one of the switched-off commands in notRegistered.
     */
    private void bind(String command, org.bukkit.command.CommandExecutor executor) {
        org.bukkit.command.PluginCommand bound = getCommand(command);
        if (bound == null) {
            // Missing on purpose for switched-off commands - the notice has been given already.
            if (!notRegistered.contains(command)) {
                getLogger().severe("Command /" + command + " is missing from plugin.yml.");
            }
            return;
        }
        bound.setExecutor(executor);
        if (executor instanceof org.bukkit.command.TabCompleter completer) {
            bound.setTabCompleter(completer);
        }
    }
}
