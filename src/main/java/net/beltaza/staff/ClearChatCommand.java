package net.beltaza.staff;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /clearchat} - pushes everyone's chat out of view, except for holders of the bypass permission. */
final class ClearChatCommand implements CommandExecutor {

    private final StaffPlugin plugin;

    ClearChatCommand(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        if (!s.clearchatEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        // The console may clear the chat as well.
        if (!plugin.require(sender, s.permClearchat)) return true;

        Map<String, String> vars = Map.of("staff", plugin.nameOf(sender));
        int lines = s.clearchatLines;
        // An empty bypass permission means nobody is spared, as with the sign filter's bypass.
        String bypass = s.permClearchatBypass;
        Player self = sender instanceof Player player ? player : null;

        plugin.forEachOnline(p -> {
            if (!p.isOnline()) return;
            boolean isSender = self != null && self.getUniqueId().equals(p.getUniqueId());
            if (!bypass.isEmpty() && p.hasPermission(bypass)) {
                if (!isSender) plugin.tell(p, "clearchat-bypassed", vars);
            } else {
                // A blank space rather than an empty string, which a client may drop.
                for (int i = 0; i < lines; i++) p.sendMessage(" ");
                plugin.tell(p, "clearchat-broadcast", vars);
            }
            // Told after the own chat was cleared, so the confirmation is not pushed away too.
            if (isSender) {
                plugin.tell(p, "clearchat-done");
                plugin.cue(p, "click");
            }
        });
        if (self == null) plugin.tell(sender, "clearchat-done");
        return true;
    }
}
