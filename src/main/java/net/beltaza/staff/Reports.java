/*
 * Handles the report lifecycle. file refuses self-reports and enforces a per-reporter cooldown,
 * then trims and caps the reason, stores the report through plugin.store() and notifies staff.
 * close marks a stored report closed under the sender's name and tells the other staff. list and
 * values turn stored reports into chat lines, and values also serves the menu; the time is
 * formatted by time, and the target's online status is read when values is called.
 */
package net.beltaza.staff;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player reports: filing them, listing the open ones and closing them, with
 * the online staff notified.
 */
final class Reports {

    private final StaffPlugin plugin;
    /**
     * Maps each reporter's UUID to when their last report was stored; held in memory only.
     */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();

    Reports(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    void file(Player reporter, Player target, String reason) {
        Settings s = plugin.settings();

        // Reporting yourself is refused with a message.
        if (reporter.getUniqueId().equals(target.getUniqueId())) {
            plugin.tell(reporter, "report-self");
            plugin.cue(reporter, "deny");
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastReport.get(reporter.getUniqueId());
        // The cooldown counts only when the setting is positive. Seconds left round up: 2500 ms
        // gives (2500 + 999) / 1000 = 3.
        if (last != null && s.reportCooldownMillis > 0 && now - last < s.reportCooldownMillis) {
            long left = s.reportCooldownMillis - (now - last);
            plugin.tell(reporter, "report-cooldown", Map.of("seconds", String.valueOf(Math.max(1, (left + 999) / 1000))));
            plugin.cue(reporter, "deny");
            return;
        }

        String text = reason.trim();
        // The reason is trimmed first, then cut to the configured maximum.
        if (text.length() > s.reportMaxReasonLength) text = text.substring(0, s.reportMaxReasonLength);

        StaffStore.Report r = plugin.store().addReport(reporter.getUniqueId(), reporter.getName(),
                target.getUniqueId(), target.getName(), text);
        // Stamped only after the report is stored, so refused attempts do not restart the
        // cooldown.
        lastReport.put(reporter.getUniqueId(), now);

        plugin.tell(reporter, "report-sent", Map.of("id", String.valueOf(r.id()), "player", target.getName()));
        plugin.cue(reporter, "report");

        // The reporter's UUID is passed along with the notice.
        plugin.notifyStaff("report-notice", values(r), reporter.getUniqueId());
    }

    /** Close report {@code id}. Returns whether there was one to close. */
    boolean close(CommandSender sender, int id) {
        // A null result means no report with that id could be closed.
        StaffStore.Report r = plugin.store().closeReport(id, plugin.nameOf(sender));
        if (r == null) {
            plugin.tell(sender, "reports-unknown", Map.of("id", String.valueOf(id)));
            plugin.cueIfPlayer(sender, "deny");
            return false;
        }
        // For the notice below, a console sender passes null instead of a UUID.
        plugin.tell(sender, "reports-closed", Map.of("id", String.valueOf(id)));
        // Tell the other staff.
        plugin.notifyStaff("reports-closed-notice",
                Map.of("staff", plugin.nameOf(sender), "id", String.valueOf(id)),
                sender instanceof Player p ? p.getUniqueId() : null);
        return true;
    }

    void list(CommandSender sender) {
        List<StaffStore.Report> open = plugin.store().openReports();
        if (open.isEmpty()) {
            plugin.tell(sender, "reports-none");
            return;
        }
        plugin.tell(sender, "reports-header", Map.of("count", String.valueOf(open.size())));
        for (StaffStore.Report r : open) plugin.tell(sender, "reports-line", values(r));
    }

    /** Placeholders describing one report, for lines here and for the menu. */
    Map<String, String> values(StaffStore.Report r) {
        Settings s = plugin.settings();
        Map<String, String> values = new HashMap<>();
        values.put("id", String.valueOf(r.id()));
        values.put("reporter", r.reporterName());
        values.put("target", r.targetName());
        values.put("reason", r.reason());
        values.put("time", time(r.time()));
        // Whether the target is online now.
        values.put("status", Bukkit.getPlayer(r.target()) != null ? s.statusOnline : s.statusOffline);
        return values;
    }

    /** A report's time, in the format {@code reportTimeFormat} names. */
    String time(long millis) {
        try {
            // A new formatter is made on every call, so no SimpleDateFormat instance is shared. An
            // invalid pattern makes the constructor throw IllegalArgumentException, which is
            // caught below.
            return new SimpleDateFormat(plugin.settings().reportTimeFormat).format(new Date(millis));
        } catch (IllegalArgumentException ex) {
            // A bad pattern falls back to the default one.
            return new SimpleDateFormat("dd.MM. HH:mm").format(new Date(millis));
        }
    }
}
