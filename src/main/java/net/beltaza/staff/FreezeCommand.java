/*
 * Serves two commands from one class, chosen by the screenshare flag set at construction: /freeze
 * toggles a player's frozen state, while /ss only freezes, with an optional reason, and /ss end
 * <player> unfreezes. Each call checks the feature flags, then the mode's permission, then the
 * argument count, before it reaches the freeze service from plugin.freeze(). Tab completion offers
 * player names and, in screenshare mode, the end keyword.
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

/** Handles /freeze and /ss (when screenshare is enabled). */
final class FreezeCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;
    private final boolean screenshare;

    FreezeCommand(StaffPlugin plugin, boolean screenshare) {
        this.plugin = plugin;
        this.screenshare = screenshare;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings cfg = plugin.settings();
        // Screenshare needs both flags on; /freeze needs only freezeEnabled.
        if (!cfg.freezeEnabled || (screenshare && !cfg.ssEnabled)) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, screenshare ? cfg.permSs : cfg.permFreeze)) return true;
        if (args.length == 0) {
            plugin.tell(sender, screenshare ? "usage-ss" : "usage-freeze");
            return true;
        }

        if (screenshare) {
            // /ss end <player> ends this session
            if (args[0].equalsIgnoreCase("end")) {
                if (args.length < 2) {
                    plugin.tell(sender, "usage-ss");
                    return true;
                }
                Player target = plugin.online(sender, args[1]);
                if (target != null) plugin.freeze().unfreeze(sender, target);
                return true;
            }

            Player target = plugin.online(sender, args[0]);
            if (target == null) return true;
            // Unlike /freeze, /ss never toggles: a second /ss on a frozen player is refused and
            // cueIfPlayer is called with deny.
            if (plugin.freeze().frozen(target)) {
                plugin.tell(sender, "already-frozen", Map.of("player", target.getName()));
                plugin.cueIfPlayer(sender, "deny");
                return true;
            }
            // Words after the name form the reason, e.g. /ss <player> flying fast gives "flying
            // fast"; a bare name gives an empty reason.
            String reason = args.length > 1
                    ? String.join(" ", List.of(args).subList(1, args.length)) : "";
            plugin.freeze().freeze(sender, target, true, reason);
            return true;
        }

        Player target = plugin.online(sender, args[0]);
        if (target == null) return true;
        if (plugin.freeze().frozen(target)) {
            plugin.freeze().unfreeze(sender, target);
        } else {
            // Passes false and an empty reason, where /ss passes true and its reason.
            plugin.freeze().freeze(sender, target, false, "");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // Copied into an ArrayList so end can be inserted whatever list completePlayers
            // returns.
            List<String> out = new ArrayList<>(plugin.completePlayers(sender, args[0]));
            // An empty argument matches too, since every string starts with "", so end leads the
            // list before anything is typed; "E" also matches after lower-casing.
            if (screenshare && "end".startsWith(args[0].toLowerCase(Locale.ROOT))) {
                out.add(0, "end");
            }
            return out;
        }
        if (args.length == 2 && screenshare && args[0].equalsIgnoreCase("end")) {
            return plugin.completePlayers(sender, args[1]);
        }
        return List.of();
    }
}
