/*
 * Reads settings.yml once, in the constructor, into final fields grouped by module, so a changed
 * file needs a new instance to take effect. Each value falls back to a default when its key is
 * missing, and most numbers are clamped into a range. Unknown materials and a broken nickname
 * regex are logged and replaced, while loot lines that are not items are logged and skipped, so a
 * bad entry never stops loading. Static helpers do the parsing: plain text, min-max ranges, loot
 * lines, material names and command names. Command lists are stored in the same bare lower-case
 * form that bareCommand produces.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.beltaza.staff.lib.sound.Sounds;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything in settings.yml, read once and immutable.
 */
final class Settings {

    // Vanish
    final boolean vanishEnabled;
    final boolean vanishSilentJoinQuit;
    final boolean vanishNoPickup;
    final boolean vanishNoMobTarget;
    /** Actionbar text a vanished staffer sees. */
    final String vanishActionbar;
    final int vanishActionbarSeconds;
    /** Fake join and quit messages. */
    final String vanishFakeJoin;
    final String vanishFakeQuit;
    final boolean vanishFlight;
    final boolean vanishNoDamage;
    final boolean vanishNoHunger;
    /** Silent container interaction. */
    final boolean vanishSilentContainers;
    /** Add a prefix tag to vanished staff in the tab list. */
    final boolean vanishTabTag;
    final String vanishTabTagText;

    // Invsee
    final boolean invseeEnabled;
    final int invseeRefreshSeconds;
    final String invseeTitle;
    final String invseeEnderTitle;
    final Material invseeFiller;
    final String invseeFillerName;
    /** Allow /invsee and /ecsee on players who are not online. */
    final boolean invseeOffline;
    final String invseeOfflineTitle;
    final String invseeOfflineEnderTitle;

    // Freeze, sudo & screenshare
    final boolean freezeEnabled;
    final boolean sudoEnabled;
    final boolean freezePersist;
    final boolean freezeBlockDamage;
    final boolean freezeBlockInteraction;
    /** Bare, lower-cased command names a frozen player may still use. */
    final List<String> freezeAllowedCommands;
    /** Seconds between freeze reminders. */
    final int freezeReminderSeconds;
    final String freezeTitle;
    final String freezeSubtitle;
    /** Commands to run when a player disconnects while frozen. */
    final List<String> freezeOnQuitCommands;
    final boolean ssEnabled;
    final String ssLink;

    // Staff chat & spies
    final boolean staffchatEnabled;
    final char staffchatPrefixChar;
    final String staffchatFormat;
    final boolean staffchatLogToConsole;
    final boolean cmdspyEnabled;
    final String cmdspyFormat;
    final List<String> cmdspyIgnored;
    final boolean signspyEnabled;
    final String signspyFormat;
    final String signspySeparator;
    /** Words that must not be written on a sign. */
    final SignWords signFilter;

    // Reports & checks
    final boolean reportsEnabled;
    /**
     * Milliseconds, converted from reports.cooldown-seconds.
     */
    final long reportCooldownMillis;
    final int reportMaxReasonLength;
    final String reportTimeFormat;
    /**
     * Milliseconds, converted from reports.delete-closed-after-days; 0 when the setting is 0 or
     * negative.
     */
    final long reportDeleteClosedAfterMillis;
    final boolean checkEnabled;
    /**
     * Milliseconds, converted from check.ip-history-days.
     */
    final long checkIpHistoryMillis;
    final boolean ipEnabled;
    final boolean altsEnabled;
    /** Warn staff about a banned account's alts as it joins, not only on request. */
    final boolean altsNotifyBannedOnJoin;
    final boolean spectateEnabled;
    /** Lock the spectator's camera. */
    final boolean spectateLockCamera;
    final boolean spectateVanish;
    final boolean clearchatEnabled;
    /** Lines pushed by /clearchat. */
    final int clearchatLines;
    final boolean nickEnabled;
    /** Hard cap on a nickname's length. */
    final int nickMaxLength;
    /** What a nickname may consist of. {@code [A-Za-z0-9_]+} by default. */
    final Pattern nickAllowed;
    /** Show the nickname in the tab list. */
    final boolean nickTabList;
    /** Refuse nicknames that match real player names. */
    final boolean nickBlockRealNames;
    final boolean playerAlertEnabled;
    /** Minimum gap between two alerts for the same player. */
    final long playerAlertCooldownMillis;
    /** How long a player stays reported. */
    final long playerAlertRememberMillis;
    final String playerAlertDefaultReason;
    /** Command a staffer's click runs. */
    final String playerAlertClick;
    /** Optional title shown with an alert. */
    final String playerAlertTitle;
    final String playerAlertSubtitle;
    final boolean stashEnabled;
    final int stashMinDistance;
    final int stashMaxDistance;
    final int stashMinDepth;
    final int stashYMin;
    final int stashYMax;
    /** How close a passing player must be before a still-buried cache is reported. */
    final int stashNotifyRadius;
    /** Most caches that may wait to be found at once. */
    final int stashMaxActive;
    final int stashItemsMin;
    final int stashItemsMax;
    final List<Loot> stashLoot;
    /** Command a staffer's click runs. */
    final String stashClick;
    final String stashWordStash;
    final String stashWordBase;

    // Delivery
    /** Also write notifications to the server console. */
    final boolean notifyLogToConsole;

    // GUI
    final boolean guiEnabled;

    // Permissions
    final String permVanish;
    final String permVanishSee;
    final String permInvsee;
    final String permInvseeEdit;
    /** Allow invsee to edit a player who is not online. */
    final String permInvseeOfflineEdit;
    /** Allow ecsee to edit a player who is not online. */
    final String permEcseeOfflineEdit;
    final String permSudo;
    final String permFreeze;
    final String permFreezeBypass;
    final String permSs;
    final String permStaffchat;
    final String permCmdspy;
    final String permSignspy;
    final String permReports;
    final String permReport;
    final String permNotify;
    final String permGui;
    final String permCheck;
    final String permIp;
    final String permAlts;
    final String permSpectate;
    final String permClearchat;
    final String permClearchatBypass;
    final String permNick;
    /** Change another player's nickname. */
    final String permNickOthers;
    /** Permit colour codes in a nickname. */
    final String permNickColor;
    final String permPlayerAlert;
    final String permSpawnstash;
    final String permAdmin;

    // Status words
    final String statusActive;
    final String statusInactive;
    final String statusOnline;
    final String statusOffline;
    final String statusFrozen;
    final String statusFree;
    final String statusUnknown;

    final Sounds sounds;

    /** A loot entry: an item and its amount range. */
    record Loot(Material material, int min, int max) {}

    Settings(YamlConfiguration config, Logger log) {
        vanishEnabled = config.getBoolean("vanish.enabled", true);
        vanishSilentJoinQuit = config.getBoolean("vanish.silent-join-quit", true);
        vanishNoPickup = config.getBoolean("vanish.no-pickup", true);
        vanishNoMobTarget = config.getBoolean("vanish.no-mob-target", true);
        vanishActionbar = text(config, "vanish.actionbar", "");
        // Clamped to at least 1, so 0 or a negative value becomes 1.
        vanishActionbarSeconds = Math.max(1, config.getInt("vanish.actionbar-seconds", 2));
        vanishFakeJoin = text(config, "vanish.fake-join-message", "");
        vanishFakeQuit = text(config, "vanish.fake-quit-message", "");
        vanishFlight = config.getBoolean("vanish.flight", true);
        vanishNoDamage = config.getBoolean("vanish.no-damage", true);
        vanishNoHunger = config.getBoolean("vanish.no-hunger", true);
        vanishSilentContainers = config.getBoolean("vanish.silent-containers", true);
        vanishTabTag = config.getBoolean("vanish.tab-tag.enabled", true);
        vanishTabTagText = text(config, "vanish.tab-tag.text", "&7[V] ");

        invseeEnabled = config.getBoolean("invsee.enabled", true);
        // Clamped to at least 1 second.
        invseeRefreshSeconds = Math.max(1, config.getInt("invsee.refresh-seconds", 1));
        invseeTitle = text(config, "invsee.title", "%player%");
        invseeEnderTitle = text(config, "invsee.ender-title", "%player%");
        // An unknown name, or a material that is not an item, is logged and replaced by gray
        // stained glass panes.
        invseeFiller = material(config.getString("invsee.filler-material", "GRAY_STAINED_GLASS_PANE"),
                Material.GRAY_STAINED_GLASS_PANE, log);
        invseeFillerName = text(config, "invsee.filler-name", " ");
        invseeOffline = config.getBoolean("invsee.offline", true);
        invseeOfflineTitle = text(config, "invsee.offline-title", "%player% (offline)");
        invseeOfflineEnderTitle = text(config, "invsee.offline-ender-title", "%player% (offline)");

        freezeEnabled = config.getBoolean("freeze.enabled", true);
        sudoEnabled = config.getBoolean("sudo.enabled", true);
        freezePersist = config.getBoolean("freeze.persist", true);
        freezeBlockDamage = config.getBoolean("freeze.block-damage", true);
        freezeBlockInteraction = config.getBoolean("freeze.block-interaction", true);
        // Stored in bare form, so '/Msg Hi' becomes 'msg'; entries that reduce to nothing are
        // dropped.
        freezeAllowedCommands = normalise(config.getStringList("freeze.allowed-commands"));
        // Unlike the seconds settings above, 0 is kept here; negatives become 0.
        freezeReminderSeconds = Math.max(0, config.getInt("freeze.reminder-seconds", 10));
        freezeTitle = text(config, "freeze.title", "");
        freezeSubtitle = text(config, "freeze.subtitle", "");
        // Kept exactly as written, not reduced to bare names, as an unmodifiable copy.
        freezeOnQuitCommands = List.copyOf(config.getStringList("freeze.on-quit-commands"));
        ssEnabled = config.getBoolean("screenshare.enabled", true);
        ssLink = text(config, "screenshare.link", "");

        staffchatEnabled = config.getBoolean("staffchat.enabled", true);
        String prefix = config.getString("staffchat.prefix-char", "#");
        // A missing or empty prefix yields char 0 instead of failing on charAt; only the first
        // character of a longer value is used.
        staffchatPrefixChar = (prefix == null || prefix.isEmpty()) ? 0 : prefix.charAt(0);
        staffchatFormat = text(config, "staffchat.format", "[SC] %player%: %message%");
        staffchatLogToConsole = config.getBoolean("staffchat.log-to-console", true);
        cmdspyEnabled = config.getBoolean("cmdspy.enabled", true);
        cmdspyFormat = text(config, "cmdspy.format", "");
        // Stored bare, the same way as the freeze list.
        cmdspyIgnored = normalise(config.getStringList("cmdspy.ignored-commands"));
        signspyEnabled = config.getBoolean("signspy.enabled", true);
        signspyFormat = text(config, "signspy.format", "");
        signspySeparator = text(config, "signspy.separator", " | ");
        signFilter = new SignWords(config);
        // SignWords reads its own keys; a filter that is enabled with an empty word list is only
        // warned about, not rejected.
        if (signFilter.enabled() && signFilter.size() == 0) {
            log.warning("sign-filter.enabled is true, but sign-filter.words is empty - no sign is filtered.");
        }

        reportsEnabled = config.getBoolean("reports.enabled", true);
        // Negative seconds become 0, then are scaled to milliseconds: 60 gives 60,000.
        reportCooldownMillis = Math.max(0, config.getLong("reports.cooldown-seconds", 60)) * 1000L;
        // At least 1 character.
        reportMaxReasonLength = Math.max(1, config.getInt("reports.max-reason-length", 100));
        reportTimeFormat = text(config, "reports.time-format", "dd.MM. HH:mm");
        // Days to milliseconds at 86,400,000 per day: the default 30 gives 2,592,000,000, past the
        // int range, which is why the long getter and a long multiplier are used.
        reportDeleteClosedAfterMillis = Math.max(0, config.getLong("reports.delete-closed-after-days", 30)) * 86_400_000L;
        checkEnabled = config.getBoolean("check.enabled", true);
        // Same day-to-millisecond scaling, with a default of 30 days.
        checkIpHistoryMillis = Math.max(0, config.getLong("check.ip-history-days", 30)) * 86_400_000L;
        ipEnabled = config.getBoolean("ip.enabled", true);
        altsEnabled = config.getBoolean("alts.enabled", true);
        altsNotifyBannedOnJoin = config.getBoolean("alts.notify-banned-on-join", false);
        spectateEnabled = config.getBoolean("spectate.enabled", true);
        spectateLockCamera = config.getBoolean("spectate.lock-camera", false);
        spectateVanish = config.getBoolean("spectate.vanish", true);
        clearchatEnabled = config.getBoolean("clearchat.enabled", true);
        // Clamped to 0..1000, so 5000 becomes 1000.
        clearchatLines = Math.max(0, Math.min(1000, config.getInt("clearchat.lines", 100)));

        nickEnabled = config.getBoolean("nick.enabled", true);
        // Clamped to 1..64.
        nickMaxLength = Math.max(1, Math.min(64, config.getInt("nick.max-length", 16)));
        nickAllowed = pattern(config.getString("nick.allowed", "[A-Za-z0-9_]+"), log);
        nickTabList = config.getBoolean("nick.tab-list", true);
        nickBlockRealNames = config.getBoolean("nick.block-real-names", true);

        playerAlertEnabled = config.getBoolean("player-alert.enabled", true);
        // Seconds to milliseconds: 10 gives 10,000.
        playerAlertCooldownMillis = Math.max(0, config.getLong("player-alert.cooldown-seconds", 10)) * 1000L;
        // Minutes to milliseconds: 60 gives 3,600,000.
        playerAlertRememberMillis = Math.max(0, config.getLong("player-alert.remember-minutes", 60)) * 60_000L;
        playerAlertDefaultReason = text(config, "player-alert.default-reason", "no reason given");
        // Trimmed, so stray spaces around the configured command are dropped.
        playerAlertClick = trimmed(config.getString("player-alert.click-command", "/spectate %player%"));
        playerAlertTitle = text(config, "player-alert.title", "");
        playerAlertSubtitle = text(config, "player-alert.subtitle", "");

        stashEnabled = config.getBoolean("stash.enabled", true);
        stashMinDistance = Math.max(4, config.getInt("stash.min-distance", 16));
        // Never below the minimum distance, which is itself at least 4: a minimum of 20 with a
        // maximum of 10 gives a maximum of 20.
        stashMaxDistance = Math.max(stashMinDistance, config.getInt("stash.max-distance", 48));
        // At least 4, with no upper bound.
        stashMinDepth = Math.max(4, config.getInt("stash.min-depth", 12));
        // Neither y bound is clamped or checked against the other.
        stashYMin = config.getInt("stash.y-min", -50);
        stashYMax = config.getInt("stash.y-max", 40);
        // Clamped to 2..32.
        stashNotifyRadius = Math.max(2, Math.min(32, config.getInt("stash.notify-radius", 6)));
        // At least 1.
        stashMaxActive = Math.max(1, config.getInt("stash.max-active", 20));
        // Parsed from text such as '3-6' or a single '4'; text that does not parse falls back to
        // 3..6.
        int[] itemsPer = range(config.getString("stash.items-per-container", "3-6"), 3, 6);
        stashItemsMin = Math.max(0, Math.min(27, itemsPer[0]));
        // Both ends are capped at 27, and the maximum is kept at or above the minimum: '10-40'
        // gives 10..27, and '30' gives 27..27.
        stashItemsMax = Math.max(stashItemsMin, Math.min(27, itemsPer[1]));
        stashLoot = loot(config.getStringList("stash.loot"), log);
        stashClick = trimmed(config.getString("stash.click-command", "/spawnstash tp %id%"));
        stashWordStash = text(config, "stash.kinds.stash", "stash");
        stashWordBase = text(config, "stash.kinds.base", "minibase");

        notifyLogToConsole = config.getBoolean("notify.log-to-console", true);

        guiEnabled = config.getBoolean("gui.enabled", true);

        // Every permission node is trimmed, and a null value becomes an empty string.
        permVanish = trimmed(config.getString("permissions.vanish", "skstaff.vanish"));
        permVanishSee = trimmed(config.getString("permissions.vanish-see", "skstaff.vanish.see"));
        permInvsee = trimmed(config.getString("permissions.invsee", "skstaff.invsee"));
        permInvseeEdit = trimmed(config.getString("permissions.invsee-edit", "skstaff.invsee.edit"));
        permInvseeOfflineEdit = trimmed(config.getString("permissions.invsee-offline-edit", "skstaff.invsee.offline.edit"));
        permEcseeOfflineEdit = trimmed(config.getString("permissions.ecsee-offline-edit", "skstaff.ecsee.offline.edit"));
        permSudo = trimmed(config.getString("permissions.sudo", "skstaff.sudo"));
        permFreeze = trimmed(config.getString("permissions.freeze", "skstaff.freeze"));
        permFreezeBypass = trimmed(config.getString("permissions.freeze-bypass", "skstaff.freeze.bypass"));
        permSs = trimmed(config.getString("permissions.ss", "skstaff.ss"));
        permStaffchat = trimmed(config.getString("permissions.staffchat", "skstaff.staffchat"));
        permCmdspy = trimmed(config.getString("permissions.cmdspy", "skstaff.cmdspy"));
        permSignspy = trimmed(config.getString("permissions.signspy", "skstaff.signspy"));
        permReports = trimmed(config.getString("permissions.reports", "skstaff.reports"));
        permReport = trimmed(config.getString("permissions.report", "skstaff.report"));
        permNotify = trimmed(config.getString("permissions.notify", "skstaff.notify"));
        permGui = trimmed(config.getString("permissions.gui", "skstaff.gui"));
        permCheck = trimmed(config.getString("permissions.check", "skstaff.check"));
        permIp = trimmed(config.getString("permissions.ip", "skstaff.ip"));
        permAlts = trimmed(config.getString("permissions.alts", "skstaff.alts"));
        permSpectate = trimmed(config.getString("permissions.spectate", "skstaff.spectate"));
        permClearchat = trimmed(config.getString("permissions.clearchat", "skstaff.clearchat"));
        permClearchatBypass = trimmed(config.getString("permissions.clearchat-bypass", "skstaff.clearchat.bypass"));
        permNick = trimmed(config.getString("permissions.nick", "skstaff.nick"));
        permNickOthers = trimmed(config.getString("permissions.nick-others", "skstaff.nick.others"));
        permNickColor = trimmed(config.getString("permissions.nick-color", "skstaff.nick.color"));
        permPlayerAlert = trimmed(config.getString("permissions.playeralert", "skstaff.playeralert"));
        permSpawnstash = trimmed(config.getString("permissions.spawnstash", "skstaff.spawnstash"));
        permAdmin = trimmed(config.getString("permissions.admin", "skstaff.admin"));

        statusActive = text(config, "status.active", "&aON");
        statusInactive = text(config, "status.inactive", "&cOFF");
        statusOnline = text(config, "status.online", "&aonline");
        statusOffline = text(config, "status.offline", "&7offline");
        statusFrozen = text(config, "status.frozen", "&cfrozen");
        statusFree = text(config, "status.free", "&afree");
        statusUnknown = text(config, "status.unknown", "&7unknown");

        // getConfigurationSection returns null when there is no sounds section, and that null is
        // passed on as is.
        sounds = new Sounds(config.getConfigurationSection("sounds"));

        // Only these 13 module switches are tested; check, ip, alts and gui are not part of the
        // test.
        if (!vanishEnabled && !invseeEnabled && !freezeEnabled && !staffchatEnabled && !cmdspyEnabled
                && !signspyEnabled && !reportsEnabled && !sudoEnabled && !spectateEnabled && !clearchatEnabled
                && !nickEnabled && !playerAlertEnabled && !stashEnabled) {
            log.warning("Every module is switched off - this plugin now does nothing at all.");
        }
    }

    /** Trim a configured string; null becomes empty. */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /** A text value, honouring an explicitly empty string rather than substituting the default. */
    private static String text(YamlConfiguration config, String path, String fallback) {
        // getString returns null for a missing key, and only then is the fallback used; an empty
        // string set in the file is returned as is.
        String value = config.getString(path);
        return value == null ? fallback : value;
    }

    /**
     * Compile the nickname policy. A broken regex must not take the plugin down: log it and fall
     * back to {@code [A-Za-z0-9_]+}.
     */
    private static Pattern pattern(String configured, Logger log) {
        try {
            // A null or blank setting uses the default pattern without a warning; only a regex
            // that fails to compile is logged.
            return Pattern.compile(configured == null || configured.isBlank() ? "[A-Za-z0-9_]+" : configured);
        } catch (PatternSyntaxException e) {
            log.warning("nick.allowed in settings.yml is not a valid regular expression ("
                    + e.getDescription() + ") - using [A-Za-z0-9_]+.");
            return Pattern.compile("[A-Za-z0-9_]+");
        }
    }

    /** Read a {@code min-max} range, or a single fixed number, from settings. */
    private static int[] range(String raw, int defaultMin, int defaultMax) {
        if (raw == null || raw.isBlank()) {
            return new int[] {defaultMin, defaultMax};
        }
        try {
            String value = raw.trim();
            // Searching from index 1 lets a leading minus belong to the first number: '-5' is the
            // fixed value -5, and '-5-3' splits at the second dash into -5 and 3.
            int dash = value.indexOf('-', 1);
            if (dash < 0) {
                int fixed = Integer.parseInt(value);
                return new int[] {fixed, fixed};
            }
            int a = Integer.parseInt(value.substring(0, dash).trim());
            int b = Integer.parseInt(value.substring(dash + 1).trim());
            // The ends are put in order, so '6-3' gives 3..6.
            return new int[] {Math.min(a, b), Math.max(a, b)};
        } catch (NumberFormatException e) {
            // Any part that is not an integer, such as in 'a-b' or '3-', returns the defaults for
            // the whole range.
            return new int[] {defaultMin, defaultMax};
        }
    }

    /** Parse {@code MATERIAL} or {@code MATERIAL:amount} lines, throwing away what is not an item. */
    private static List<Loot> loot(List<String> lines, Logger log) {
        List<Loot> out = new ArrayList<>();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // Split at the first colon only: 'diamond:1-3' gives 'diamond' and '1-3'.
            String[] parts = line.trim().split(":", 2);
            // The name is upper-cased before lookup, so 'diamond' and 'DIAMOND' resolve the same.
            Material material = Material.matchMaterial(parts[0].trim().toUpperCase(Locale.ROOT));
            // Unknown names, non-items and air are logged and skipped, so one bad line does not
            // stop the rest of the list.
            if (material == null || !material.isItem() || material.isAir()) {
                log.warning("stash.loot: '" + line + "' is not an item - skipped.");
                continue;
            }
            // An amount that does not parse, or is empty as in 'diamond:', falls back to 1..1;
            // each end is then raised to at least 1, so '0-4' gives 1..4 and '-2' gives 1..1.
            int[] amount = parts.length > 1 ? range(parts[1], 1, 1) : new int[] {1, 1};
            out.add(new Loot(material, Math.max(1, amount[0]), Math.max(1, amount[1])));
        }
        // Returned as an unmodifiable list.
        return List.copyOf(out);
    }

    private static Material material(String raw, Material fallback, Logger log) {
        // The raw name is upper-cased before lookup; a null name skips the lookup and goes
        // straight to the warning and the fallback.
        Material material = raw == null ? null : Material.matchMaterial(raw.toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem()) {
            log.warning("Unknown material '" + raw + "' in settings.yml - using " + fallback + ".");
            return fallback;
        }
        return material;
    }

    /** Reduce configured command names to something that can actually be matched against input. */
    private static List<String> normalise(List<String> commands) {
        List<String> out = new ArrayList<>(commands.size());
        for (String command : commands) {
            String bare = bareCommand(command);
            // Names that reduce to an empty string, such as '/' or a blank entry, are dropped.
            if (!bare.isEmpty()) {
                out.add(bare);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Reduce {@code /plugin:sudo confirm} to {@code sudo}: no slash, no arguments, no namespace,
     * lower case.
     */
    static String bareCommand(String input) {
        if (input == null) {
            return "";
        }
        String value = input.trim();
        if (value.startsWith("/")) {
            value = value.substring(1);
        }
        // Arguments are cut off before the namespace is, so a colon inside an argument is ignored:
        // 'msg a:b' stays 'msg'.
        int space = value.indexOf(' ');
        if (space >= 0) {
            value = value.substring(0, space);
        }
        int colon = value.indexOf(':');
        if (colon >= 0) {
            // Everything after the first colon is kept, so 'a:b:c' becomes 'b:c'.
            value = value.substring(colon + 1);
        }
        // Locale.ROOT keeps lower-casing the same on any server locale; for example, '  /Core:TP
        // x' ends as 'tp'.
        return value.toLowerCase(Locale.ROOT);
    }
}
