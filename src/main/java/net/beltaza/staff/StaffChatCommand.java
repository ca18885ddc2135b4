package net.beltaza.staff;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Toggles the staff chat channel, or sends a single message to it. */
final class StaffChatCommand implements CommandExecutor {

    private final StaffPlugin plugin;

    StaffChatCommand(final StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(
            final CommandSender sender, final Command command, final String label, final String[] args) {
        final Settings settings = plugin.settings();
        if (!settings.staffchatEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        // The feature switch and the permission apply to the console as well.
        if (!plugin.require(sender, settings.permStaffchat)) return true;
        // A message sends once without touching the toggle. From the console that's the only way
        // to speak, which is why it isn't locked to a player.
        if (args.length > 0) {
            plugin.staffChat().send(sender, String.join(" ", args));
            return true;
        }
        // From the console, no arguments can only give the only-players line, since there is no
        // toggle to flip.
        if (sender instanceof Player player) plugin.staffChat().toggle(player);
        else plugin.tell(sender, "only-players");
        return true;
    }
}
