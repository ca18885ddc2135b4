/*
 * Serves both report commands behind one shared check on the reports feature. The player half
 * files a report through plugin.reports(). The staff half opens the reports menu, lists open
 * reports or closes one by number. Tab completion follows the same split: player names for
 * reporters, and subcommands and open report ids for staff.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The two report commands from one class; {@link #staffSide} picks the half.
 *
 * <ul>
 *   <li>{@code staffSide = false} -- `/report {player} [reason...]`:
 *       a player files a report on an online player.</li>
 *   <li>{@code staffSide = true} -- `/reports`, `/reports list` and
 *       {@code /reports close <id>}.</li>
 * </ul>
 */
final class ReportCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;
    private final boolean staffSide;

    ReportCommand(StaffPlugin plugin, boolean staffSide) {
        this.plugin = plugin;
        this.staffSide = staffSide;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!plugin.settings().reportsEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        // The feature switch is checked before either half, so both stop when reports are off.
        return staffSide ? reports(sender, args) : report(sender, args);
    }

    private boolean report(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permReport)) return true;
        // At least a target and one word of reason are needed; the reason is everything after the
        // name, joined with single spaces.
        if (args.length < 2) {
            plugin.tell(sender, "usage-report");
            return true;
        }

        Player target = plugin.online(sender, args[0]);
        if (target == null) return true;

        // Self-reports, the cooldown and the length limit are handled in Reports.file.
        plugin.reports().file(player, target, String.join(" ", List.of(args).subList(1, args.length)));
        return true;
    }

    private boolean reports(CommandSender sender, String[] args) {
        if (!plugin.require(sender, plugin.settings().permReports)) return true;

        if (args.length == 0) {
            if (sender instanceof Player player) {
                // The menu opens on page 0.
                new ReportsMenu(player, plugin, 0).open();
            } else {
                // Console has no inventory to open; it gets the chat list.
                plugin.reports().list(sender);
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "list" -> plugin.reports().list(sender);
            case "close" -> {
                if (args.length < 2) {
                    plugin.tell(sender, "usage-reports");
                    return true;
                }
                int id;
                try {
                    // Accepts an id with or without a leading "#", so "#12" and "12" both close
                    // report 12. Input that does not parse, such as "abc", gets the bad-number
                    // message.
                    id = Integer.parseInt(args[1].startsWith("#") ? args[1].substring(1) : args[1]);
                } catch (NumberFormatException ex) {
                    plugin.tell(sender, "bad-number", Map.of("input", args[1]));
                    return true;
                }
                // An unknown id is reported inside Reports.close; the return value is not used
                // here.
                plugin.reports().close(sender, id);
            }
            // Unknown subcommands get the usage text.
            default -> plugin.tell(sender, "usage-reports");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!staffSide) {
            // Reporters get player names for the first argument only.
            return args.length == 1 ? plugin.completePlayers(sender, args[0]) : List.of();
        }
        if (args.length == 1) {
            List<String> out = new ArrayList<>(2);
            for (String sub : new String[]{"list", "close"}) {
                if (sub.startsWith(args[0].toLowerCase(Locale.ROOT))) out.add(sub);
            }
            return out;
        }
        // Ids are matched by plain string prefix, so "1" offers 1, 10, 11 and so on among the open
        // reports.
        if (args.length == 2 && args[0].equalsIgnoreCase("close")) {
            List<String> ids = new ArrayList<>();
            for (StaffStore.Report open : plugin.store().openReports()) {
                String s = String.valueOf(open.id());
                if (s.startsWith(args[1])) ids.add(s);
            }
            return ids;
        }
        return List.of();
    }
}
