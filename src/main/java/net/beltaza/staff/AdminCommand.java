package net.beltaza.staff;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** {@code /skstaff reload} - rereads settings.yml and the menu files; storage stays untouched. */
final class AdminCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    AdminCommand(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.require(sender, plugin.settings().permAdmin)) return true;
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            try {
                plugin.reload();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Reload failed: " + e);
                plugin.tell(sender, "reload-failed", Map.of("error",
                        e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                plugin.cueIfPlayer(sender, "deny");
                return true;
            }
            // Sent from the fresh settings, so a changed text shows right away.
            plugin.tell(sender, "reloaded");
            return true;
        }
        plugin.tell(sender, "usage-skstaff", Map.of("version", plugin.getDescription().getVersion()));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.has(sender, plugin.settings().permAdmin) || args.length != 1) return List.of();
        return "reload".startsWith(args[0].toLowerCase(Locale.ROOT)) ? List.of("reload") : List.of();
    }
}
