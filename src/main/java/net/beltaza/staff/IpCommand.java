/*
 * Answers /ip <player> with an address. A connected player's socket address is shown first;
 * otherwise the store's last recorded address for that name is shown with its time. The feature
 * flag and permission are checked before either lookup, and tab completion applies the same
 * checks, so nothing is suggested to a sender who can't run the command.
 */
package net.beltaza.staff;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /ip <player>} - last seen address for an online or offline player. */
final class IpCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    IpCommand(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings cfg = plugin.settings();
        if (!cfg.ipEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, cfg.permIp)) return true;
        if (args.length == 0) {
            plugin.tell(sender, "usage-ip");
            return true;
        }

        String name = args[0];
        Player online = Bukkit.getPlayerExact(name);
        // An online player whose address can't be read falls through to the stored history, the
        // same as an offline one.
        String address = online == null ? null : addressOf(online);
        if (address != null) {
            plugin.tell(sender, "ip-online", Map.of("player", online.getName(), "ip", address));
            return true;
        }

        // The name goes in as typed, together with cfg.checkIpHistoryMillis; a null result ends
        // with the ip-unknown message.
        StaffStore.Known known = plugin.store().lastAddress(name, cfg.checkIpHistoryMillis);
        if (known == null) {
            plugin.tell(sender, "ip-unknown", Map.of("player", name));
            plugin.cueIfPlayer(sender, "deny"); // typo'd or off-record name
            return true;
        }
        Map<String, String> tokens = new HashMap<>();
        // The stored name, not the typed one, goes into the message.
        tokens.put("player", known.name());
        tokens.put("ip", known.ip());
        // The stored time is formatted by reports().time before it reaches the message.
        tokens.put("time", plugin.reports().time(known.time()));
        plugin.tell(sender, "ip-offline", tokens);
        return true;
    }

    /** Plain IP for a connected player; null when the address is unavailable. */
    static String addressOf(Player player) {
        InetSocketAddress remote = player.getAddress();
        // No socket address yields null, which onCommand treats as unknown and answers from the
        // store.
        if (remote == null) return null;
        InetAddress inet = remote.getAddress();
        // A resolved address gives its textual IP; an unresolved one falls back to the host string
        // it was created with.
        return inet != null ? inet.getHostAddress() : remote.getHostString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        Settings cfg = plugin.settings();
        // Never invite typing for a feature the sender can't use
        if (!cfg.ipEnabled || !plugin.has(sender, cfg.permIp) || args.length != 1) return List.of();
        return plugin.completePlayers(sender, args[0]);
    }
}
