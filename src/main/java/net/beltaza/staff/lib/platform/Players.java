/*
 * Two helpers over the online players: one hands an action to each player through
 * Scheduler.atEntity, the other lists the visible names that match a prefix.
 */
package net.beltaza.staff.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Helpers over the online players. */
public final class Players {

    private Players() {}

    /** Runs the action for every player online now, each on the player's own thread. */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            // The action runs on a later tick, so the player may have left by then; on Folia such
            // a task runs on the global region instead.
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    /**
     * The names of the online players the sender can see that start with prefix (any case), sorted;
     * a new list the caller may change. The console sees everyone.
     */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the server's
        // locale.
        String start = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
