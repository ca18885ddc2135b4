/*
 * Handles the vanish command: a player sender, with vanish switched on in settings and the vanish
 * permission, has their stored vanish state flipped through Vanish.set.
 */
package net.beltaza.staff;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Toggles vanish for the player running the command.
 */
final class VanishCommand implements CommandExecutor {

    private final StaffPlugin plugin;

    VanishCommand(StaffPlugin plugin) {this.plugin = plugin;}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            // Every path returns true, so Bukkit never prints the command's usage text.
            return true;
        }
        if (!plugin.settings().vanishEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permVanish)) return true;

        // The new state is the inverse of the stored flag; set then updates the store, visibility,
        // flight, tag and announcements together.
        boolean vanish = !plugin.vanish().vanished(player);
        plugin.vanish().set(player, vanish);
        return true;
    }
}
