/*
 * One executor class serves both spy commands, and the boolean chosen at construction picks which
 * feature switch, permission and spy service apply. Non-players are refused first, then a disabled
 * feature, then a missing permission. Otherwise the matching spy service toggles the player's
 * flag.
 */
package net.beltaza.staff;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Toggles a player's command spy or sign spy flag. */
final class SpyCommand implements CommandExecutor {

    private final StaffPlugin plugin;
    /** {@code true} for signspy, {@code false} for commandspy. */
    private final boolean signs;

    SpyCommand(final StaffPlugin plugin, final boolean signs) {
        this.plugin = plugin;
        this.signs = signs;
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        final Settings settings = plugin.settings();
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "only-players");
            return true;
        }
        if (signs ? !settings.signspyEnabled : !settings.cmdspyEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, signs ? settings.permSignspy : settings.permCmdspy)) return true;
        if (signs) plugin.signSpy().toggle(player);
        else plugin.commandSpy().toggle(player);
        return true;
    }
}
