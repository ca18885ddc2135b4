/*
 * Routes the staffmod command. A first argument of check, in any case, goes to the check path
 * before the player-only test, so the console can use it. Any other call needs a player, the GUI
 * feature switch and the GUI permission before the staff menu opens. The check path needs the
 * check feature and permission, a player name and an online target, whose log the check log
 * service then shows to the sender. Tab completion is offered only to senders who may check.
 */
package net.beltaza.staff;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opens the staff menu, or runs the {@code check} subcommand.
 *
 * <p>{@code check} works from the console too; everything else from a non-player falls through to
 * the only-players line.
 */
final class StaffModCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    StaffModCommand(final StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        // Tested before the sender type so check stays usable from the console; "CHECK name" also
        // lands here because the match ignores case.
        if (args.length > 0 && args[0].equalsIgnoreCase("check")) return check(sender, args);

        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        if (!plugin.settings().guiEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permGui)) return true;
        new StaffMenu(player, plugin).open();
        return true;
    }

    /** {@code check <player>} - shows the check log for an online player. */
    private boolean check(final CommandSender sender, final String[] args) {
        if (!plugin.settings().checkEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permCheck)) return true;
        // args[0] is the word check, so the player name must be args[1].
        if (args.length < 2) {
            plugin.tell(sender, "usage-check");
            return true;
        }
        final Player target = plugin.online(sender, args[1]);
        if (target != null) plugin.checkLog().show(sender, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        final Settings settings = plugin.settings();
        // The menu itself takes no arguments, so a sender who cannot check gets no suggestions at
        // all.
        if (!settings.checkEnabled || !plugin.has(sender, settings.permCheck)) return List.of();
        // Offers check while the typed text is a prefix of it; for example "ch" or an empty first
        // argument matches, while "x" gets nothing.
        if (args.length == 1 && "check".startsWith(args[0].toLowerCase(Locale.ROOT))) return List.of("check");
        if (args.length == 2 && args[0].equalsIgnoreCase("check"))
            return plugin.completePlayers(sender, args[1]);
        return List.of();
    }
}
