/*
 * Lets staff flag an online player with /playeralert. The command checks the feature switch, the
 * permission and a per-sender cooldown, may store a Flag in memory, and schedules an alert with
 * the player's position. When a flagged player joins before the flag lapses, onJoin sends a second
 * alert that includes the minutes left. Both paths build a placeholder map and pass it to
 * announce, which renders the click command, title and subtitle from the same values. The "list"
 * and "clear" verbs read and prune the shared flags map, and tab completion reads it too.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * `/playeralert` -- flag a player for staff: an alert goes out now, and again
 * whenever that player next joins while the flag lasts.
 */
final class PlayerAlert implements CommandExecutor, TabCompleter, Listener {

    private final StaffPlugin plugin;

    /** A standing flag on one player. Held in memory only. */
    record Flag(String name, String reason, String staff, long until) {}

    /**
     * Keyed by the flagged player's UUID, so flagging the same player again replaces the earlier
     * flag, including its reason and expiry.
     */
    private final Map<UUID, Flag> flags = new ConcurrentHashMap<>();
    /** Staff UUID (or console pseudo-key) to when they last raised an alert. */
    private final Map<String, Long> lastAlert = new ConcurrentHashMap<>();

    PlayerAlert(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Settings s = plugin.settings();
        if (!s.playerAlertEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, s.permPlayerAlert)) return true;

        if (args.length == 0) {
            plugin.tell(sender, "usage-playeralert");
            return true;
        }

        // The verbs only apply when no online player has that exact name.
        String verb = args[0].toLowerCase(Locale.ROOT);
        // A player who is literally named "list" can still be alerted: with that name online the
        // verb test fails, and the word falls through to the player lookup. Clear needs exactly
        // two arguments, e.g. "clear Steve".
        if (verb.equals("list") && args.length == 1 && Bukkit.getPlayerExact(args[0]) == null) {
            list(sender);
            return true;
        }
        if (verb.equals("clear") && args.length == 2 && Bukkit.getPlayerExact(args[0]) == null) {
            clear(sender, args[1]);
            return true;
        }

        // The target has to be online.
        Player target = plugin.online(sender, args[0]);
        if (target == null) return true;

        // One alert per staff member per cooldown.
        String caller = sender instanceof Player staff ? staff.getUniqueId().toString() : "#" + sender.getName();
        long now = System.currentTimeMillis();
        // Players are keyed by UUID and other senders by "#" plus their name. A UUID string never
        // starts with "#", so the two kinds cannot share an entry.
        Long last = lastAlert.get(caller);
        // The cooldown applies only once an earlier alert exists and the setting is positive; zero
        // or less turns it off.
        if (last != null && s.playerAlertCooldownMillis > 0 && now - last < s.playerAlertCooldownMillis) {
            long left = s.playerAlertCooldownMillis - (now - last);
            // Seconds left are rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2, and
            // Math.max keeps the figure at 1 or more.
            plugin.tell(sender, "playeralert-cooldown", Map.of("seconds", String.valueOf(Math.max(1, (left + 999) / 1000))));
            plugin.cueIfPlayer(sender, "deny");
            return true;
        }
        // The timestamp is set only after the target was found online and the cooldown passed, so
        // mistyped or refused commands do not start a new cooldown.
        lastAlert.put(caller, now);

        // Everything after the player name is the reason; with only the name given, it starts
        // empty.
        String reason = args.length > 1
                ? String.join(" ", List.of(args).subList(1, args.length)).trim()
                : "";
        // The length is capped by the report reason limit. An empty or whitespace-only reason is
        // replaced by the configured default after capping.
        if (reason.length() > s.reportMaxReasonLength) reason = reason.substring(0, s.reportMaxReasonLength);
        if (reason.isEmpty()) reason = s.playerAlertDefaultReason;

        String staffName = plugin.nameOf(sender);
        String targetName = target.getName();
        UUID targetId = target.getUniqueId();

        // A remember time of zero or less keeps no flag, so only the immediate alert goes out and
        // no rejoin alert follows.
        if (s.playerAlertRememberMillis > 0) {
            flags.put(targetId, new Flag(targetName, reason, staffName, now + s.playerAlertRememberMillis));
        }

        plugin.tell(sender, "playeralert-sent", Map.of("player", targetName));
        plugin.cueIfPlayer(sender, "click");

        // The position is read on the player's own region thread.
        final String reasonFinal = reason;
        // The player may leave before the task runs. The location is then null, and world and
        // coordinates render as "?".
        Scheduler.atEntity(plugin, target, () -> {
            Location at = target.isOnline() ? target.getLocation() : null;
            Map<String, String> values = new HashMap<>();
            values.put("staff", staffName);
            values.put("player", targetName);
            values.put("reason", reasonFinal);
            values.put("world", at == null || at.getWorld() == null ? "?" : at.getWorld().getName());
            values.put("x", at == null ? "?" : String.valueOf(at.getBlockX()));
            values.put("y", at == null ? "?" : String.valueOf(at.getBlockY()));
            values.put("z", at == null ? "?" : String.valueOf(at.getBlockZ()));
            announce("playeralert-notice", values, targetId);
        });
        return true;
    }

    /**
     * Send one alert template to staff, with the click command, title and
     * subtitle rendered from the same values.
     */
    private void announce(String key, Map<String, String> values, UUID target) {
        Settings s = plugin.settings();
        // A blank click, title or subtitle stays empty.
        String click = s.playerAlertClick.isEmpty() ? ""
                : Text.apply(s.playerAlertClick, values);
        // The title and subtitle go through plugin.rawText, while the click command uses
        // Text.apply directly, all with the same values map.
        String title = s.playerAlertTitle.isEmpty() ? ""
                : plugin.rawText(s.playerAlertTitle, values);
        String subtitle = s.playerAlertSubtitle.isEmpty() ? ""
                : plugin.rawText(s.playerAlertSubtitle, values);
        // All three strings and the target's UUID go to alertStaff along with the message key and
        // values.
        plugin.alertStaff(key, values, click, target, title, subtitle);
    }

    private void list(CommandSender sender) {
        long now = System.currentTimeMillis();
        // Drop any that have lapsed.
        flags.values().removeIf(f -> f.until() <= now);

        // Pruning first means the header count and the lines cover only flags still in force. An
        // empty result, including one emptied by pruning, gives the "none" message.
        if (flags.isEmpty()) {
            plugin.tell(sender, "playeralert-none");
            return;
        }
        plugin.tell(sender, "playeralert-list-header", Map.of("count", String.valueOf(flags.size())));
        for (Flag f : flags.values()) {
            // Minutes left round up: 60_001 ms gives (60_001 + 59_999) / 60_000 = 2, and Math.max
            // keeps the figure at 1 or more.
            plugin.tell(sender, "playeralert-list-line", Map.of(
                    "player", f.name(), "reason", f.reason(), "staff", f.staff(),
                    "minutes", String.valueOf(Math.max(1, (f.until() - now + 59_999) / 60_000))));
        }
    }

    private void clear(CommandSender sender, String name) {
        // Matches the stored name case-insensitively, clears only the first match and then stops;
        // a ConcurrentHashMap allows removal during iteration. A lapsed flag that has not been
        // pruned yet can still be cleared this way.
        for (Map.Entry<UUID, Flag> e : flags.entrySet()) {
            if (e.getValue().name().equalsIgnoreCase(name)) {
                flags.remove(e.getKey());
                plugin.tell(sender, "playeralert-cleared", Map.of("player", e.getValue().name()));
                return;
            }
        }
        plugin.tell(sender, "playeralert-not-flagged", Map.of("player", name));
        plugin.cueIfPlayer(sender, "deny");
    }

    /**
     * MONITOR priority runs this after handlers at other priorities; it only reads the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // Quick exit when nothing is flagged, or when the feature was switched off after flags
        // were stored.
        if (flags.isEmpty() || !plugin.settings().playerAlertEnabled) return;
        Player p = e.getPlayer();
        Flag f = flags.get(p.getUniqueId());
        if (f == null) return;

        long now = System.currentTimeMillis();
        if (f.until() <= now) {
            // The two-argument remove drops the entry only if it still maps to this same flag, so
            // a newer flag stored for the player in the meantime survives.
            flags.remove(p.getUniqueId(), f);
            return;
        }

        // Unlike the command path, the location is read directly inside the join handler.
        Location at = p.getLocation();
        Map<String, String> values = new HashMap<>();
        values.put("staff", f.staff());
        values.put("player", p.getName());
        values.put("reason", f.reason());
        // Same round-up as in list: 120_000 ms left gives 2 minutes.
        values.put("minutes", String.valueOf(Math.max(1, (f.until() - now + 59_999) / 60_000)));
        values.put("world", at.getWorld() == null ? "?" : at.getWorld().getName());
        values.put("x", String.valueOf(at.getBlockX()));
        values.put("y", String.valueOf(at.getBlockY()));
        values.put("z", String.valueOf(at.getBlockZ()));
        announce("playeralert-rejoin", values, p.getUniqueId());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        Settings s = plugin.settings();
        // Nothing is offered to senders who could not run the command.
        if (!s.playerAlertEnabled || !plugin.has(sender, s.permPlayerAlert)) return List.of();

        if (args.length == 1) {
            // For the first argument: matching online player names, then any verb that starts with
            // the typed text, e.g. "cl" adds "clear".
            List<String> names = new ArrayList<>(plugin.completePlayers(sender, args[0]));
            for (String verb : new String[]{"list", "clear"}) {
                if (verb.startsWith(args[0].toLowerCase(Locale.ROOT))) names.add(verb);
            }
            return names;
        }
        // For the second argument after "clear": flagged names matched by case-insensitive prefix,
        // taken from every stored flag without an expiry check.
        if (args.length == 2 && args[0].equalsIgnoreCase("clear")) {
            List<String> matches = new ArrayList<>();
            for (Flag f : flags.values()) {
                if (f.name().toLowerCase(Locale.ROOT)
                        .startsWith(args[1].toLowerCase(Locale.ROOT))) {
                    matches.add(f.name());
                }
            }
            return matches;
        }
        return List.of();
    }
}
