/*
 * Handles the spectate command, which only players can use. With no arguments it ends an active
 * spectate session. Otherwise it checks the feature switch and permission, resolves the named
 * online player and passes both to the shared Spectate service, refusing the caller as their own
 * target. Tab completion offers player names for the first argument only, to senders holding the
 * spectate permission.
 */
package net.beltaza.staff;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Starts spectating a player; the same command without arguments stops it. */
final class SpectateCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    SpectateCommand(final StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        // No arguments while spectating ends the session.
        final Spectate spectate = plugin.spectate();
        // Checked before the feature switch and permission so a player already spectating can
        // always get out, even after the feature is disabled or their permission is removed.
        if (args.length == 0 && spectate.spectating(player.getUniqueId())) {
            spectate.end(player);
            return true;
        }
        final Settings settings = plugin.settings();
        if (!settings.spectateEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permSpectate)) {
            return true;
        }
        // Only someone not spectating reaches this point with no arguments, so here the bare
        // command is a usage error.
        if (args.length == 0) {
            plugin.tell(sender, "usage-spectate");
            return true;
        }
        final Player target = plugin.online(sender, args[0]);
        // A null result ends the command here; this class sends no extra message for it.
        if (target == null) return true;
        // Compared by UUID, so the self check does not depend on how the name was typed.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            plugin.tell(sender, "spectate-self");
            plugin.cue(player, "deny");
            return true;
        }
        spectate.watch(player, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        // Only the first argument completes; any other position, or a sender without the
        // permission, gets an empty list.
        if (args.length != 1 || !plugin.has(sender, plugin.settings().permSpectate)) return List.of();
        final List<String> names = plugin.completePlayers(sender, args[0]);
        names.remove(sender.getName()); // spectating yourself is refused
        return names;
    }
}
