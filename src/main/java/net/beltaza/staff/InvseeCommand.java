/*
 * Opens the inventory or ender chest view of a named player for a player sender, with the Kind
 * fixed per command instance. A connected player, matched by exact name, gets the live menu
 * through plugin.openInvsee. Otherwise, if offline viewing is enabled, the stored data opens
 * through plugin.offline(), editable only when the viewer holds the matching edit permission.
 */
package net.beltaza.staff;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Handles /invsee and /ecsee. */
final class InvseeCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;
    private final InvseeMenu.Kind kind;

    InvseeCommand(StaffPlugin plugin, InvseeMenu.Kind kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Consoles are refused first, since the view has to open for a player.
        if (!(sender instanceof Player viewer)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        Settings cfg = plugin.settings();
        if (!cfg.invseeEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, cfg.permInvsee)) return true;
        if (args.length == 0) {
            plugin.tell(sender, kind == InvseeMenu.Kind.PLAYER ? "usage-invsee" : "usage-ecsee");
            return true;
        }

        // Exact match only: a partial name is not resolved here and goes on to the offline path.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null) {
            plugin.openInvsee(viewer, target, kind);
            return true;
        }

        // With offline viewing off, online() is called with the typed name and its result ignored;
        // the command ends either way.
        if (!cfg.invseeOffline) {
            plugin.online(sender, args[0]);
            return true;
        }

        // Target is offline: open the stored data, editable only with the offline-edit permission
        String permEdit = kind == InvseeMenu.Kind.ENDER ? cfg.permEcseeOfflineEdit : cfg.permInvseeOfflineEdit;
        plugin.offline().open(viewer, args[0], kind, plugin.has(viewer, permEdit));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) return plugin.completePlayers(sender, args[0]);
        return List.of();
    }
}
