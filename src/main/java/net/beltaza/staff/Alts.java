package net.beltaza.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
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
 * {@code /alts <player>} - the other accounts seen on the same addresses, from the history the
 * check log records. Optionally warns staff when an account sharing an address with a banned one
 * joins.
 */
final class Alts implements CommandExecutor, TabCompleter, Listener {

    /** The most offline names the tab completion adds. */
    private static final int COMPLETIONS = 20;

    private final StaffPlugin plugin;

    Alts(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** Alts only knows what the check log recorded, so it needs both switches. */
    private static boolean enabled(Settings s) {
        return s.altsEnabled && s.checkEnabled;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        if (!enabled(s)) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, s.permAlts)) return true;
        if (args.length == 0) {
            plugin.tell(sender, "usage-alts");
            return true;
        }

        // An online player by exact name, else the account last seen with that name.
        Player online = Bukkit.getPlayerExact(args[0]);
        StaffStore.Account account = online != null
                ? new StaffStore.Account(online.getUniqueId(), online.getName(), 0)
                : plugin.store().account(args[0], s.checkIpHistoryMillis);
        if (account == null) {
            plugin.tell(sender, "alts-unknown", Map.of("player", args[0]));
            plugin.cueIfPlayer(sender, "deny");
            return true;
        }
        List<StaffStore.Account> alts = plugin.store().alts(account.id(), s.checkIpHistoryMillis);
        if (alts.isEmpty()) {
            plugin.tell(sender, "alts-none", Map.of("player", account.name()));
            return true;
        }
        plugin.tell(sender, "alts-header", Map.of("player", account.name(), "count", String.valueOf(alts.size())));
        String bannedMark = plugin.rawLine("alts-banned-mark", Map.of());
        for (StaffStore.Account alt : alts) {
            plugin.tell(sender, "alts-line", Map.of(
                    "name", alt.name(),
                    "time", plugin.reports().time(alt.lastSeen()),
                    "status", Bukkit.getPlayer(alt.id()) != null ? s.statusOnline : s.statusOffline,
                    "banned", banned(alt.id()) ? bannedMark : ""));
        }
        return true;
    }

    private static boolean banned(UUID id) {
        return Bukkit.getOfflinePlayer(id).isBanned();
    }

    /** MONITOR, after the check log recorded the joining address. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Settings s = plugin.settings();
        if (!s.altsNotifyBannedOnJoin || !enabled(s)) return;
        Player p = e.getPlayer();
        List<String> banned = new ArrayList<>();
        for (StaffStore.Account alt : plugin.store().alts(p.getUniqueId(), s.checkIpHistoryMillis)) {
            if (banned(alt.id())) banned.add(alt.name());
        }
        if (banned.isEmpty()) return;
        plugin.notifyStaff("alts-banned-join", Map.of("player", p.getName(),
                "banned", String.join(", ", banned), "count", String.valueOf(banned.size())), p.getUniqueId());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        // Never invite typing for a feature the sender can't use
        if (!enabled(s) || !plugin.has(sender, s.permAlts) || args.length != 1) return List.of();
        List<String> names = new ArrayList<>(plugin.completePlayers(sender, args[0]));
        for (String known : plugin.store().knownNames(args[0], s.checkIpHistoryMillis, COMPLETIONS)) {
            if (names.stream().noneMatch(known::equalsIgnoreCase)) names.add(known);
        }
        return names;
    }
}
