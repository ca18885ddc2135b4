/*
 * Routes the nick command to Nick.change once the feature switch and permission checks pass: one
 * argument changes the sender's own nickname, two change an online target's. Tab completion offers
 * "off" and player names under the same permissions.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Command for setting or resetting nicknames. */
final class NickCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    NickCommand(StaffPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Settings s = plugin.settings();
        if (!s.nickEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (args.length == 1) { // <name|off>
            // The console has no nickname of its own, so the one-argument form only shows usage.
            if (!(sender instanceof Player self)) {
                plugin.tell(sender, "usage-nick");
                return true;
            }
            if (!plugin.require(sender, s.permNick)) return true;
            plugin.nick().change(sender, self, args[0]);
            return true;
        }
        if (args.length == 2) { // <player> <name|off>
            if (!plugin.require(sender, s.permNickOthers)) return true;
            Player target = plugin.online(sender, args[0]);
            if (target == null) return true;
            plugin.nick().change(sender, target, args[1]);
            return true;
        }
        // Every branch returns true, so Bukkit never adds its own usage text; "usage-nick" covers
        // the wrong argument counts.
        plugin.tell(sender, "usage-nick");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        Settings s = plugin.settings();
        boolean others = plugin.has(sender, s.permNickOthers);
        // The last argument is lowercased, so "OF" still completes to "off", and an empty word
        // matches it too.
        String word = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            if (plugin.has(sender, s.permNick) && "off".startsWith(word)) out.add("off");
            if (others) out.addAll(plugin.completePlayers(sender, args[0]));
        } else if (args.length == 2 && others && "off".startsWith(word)) {
            out.add("off");
        }
        return out;
    }
}
