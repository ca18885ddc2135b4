package net.beltaza.staff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.staff.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Makes another player - or every other online player - send a chat message or
 * run a command: {@code /sudo <player> hello} makes them say it,
 * {@code /sudo * /spawn} makes everyone but the sender run it. A leading slash
 * makes it a command instead of a chat message.
 */
final class SudoCommand implements CommandExecutor, TabCompleter {

    private final StaffPlugin plugin;

    SudoCommand(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        if (!plugin.settings().sudoEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permSudo)) {
            return true;
        }
        // Fewer than two arguments means no target or no line, for example "/sudo Bob".
        if (args.length < 2) {
            plugin.tell(sender, "usage-sudo");
            return true;
        }

        // Everything after the target is joined with single spaces, so ["Bob", "/tp", "a"] gives
        // "/tp a".
        String all = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        boolean chat = !all.startsWith("/");
        String line = chat ? all : all.substring(1);
        // A bare "/" is stripped to an empty string and rejected here rather than being run as an
        // empty command.
        if (line.isBlank()) {
            plugin.tell(sender, "usage-sudo");
            return true;
        }

        if ("*".equals(args[0])) {
            int count = 0;
            for (Player target : Bukkit.getOnlinePlayers()) {
                // Only a player sender is skipped. The console is not among the online players, so
                // from there everyone is included.
                if (target.equals(sender)) continue;
                // This counts lines scheduled, not lines that ran, because fuehreAus returns true
                // as soon as it schedules.
                if (fuehreAus(target, line, chat)) count++;
            }
            plugin.tell(sender, "sudo-all",
                    Map.of("count", String.valueOf(count), "command", line));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            plugin.tell(sender, "not-online", Map.of("player", args[0]));
            return true;
        }
        fuehreAus(target, line, chat);
        plugin.tell(sender, "sudo-done",
                Map.of("player", target.getName(), "command", line));
        return true;
    }

    /**
     * Schedules the line on the player's own scheduler - as chat message or as
     * command. Always reports success.
     */
    private boolean fuehreAus(Player player, String command, boolean chat) {
        // The line runs later on the target's scheduler, so the sender's confirmation is sent
        // before it.
        Scheduler.atEntity(plugin, player, () -> {
            if (chat) player.chat(command);
            else player.performCommand(command);
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        List<String> list = new ArrayList<>();
        if (args.length != 1) return list;
        // The "*" is offered while the typed text is empty or "*".
        if ("*".startsWith(args[0].toLowerCase(Locale.ROOT))) list.add("*");
        list.addAll(plugin.completePlayers(sender, args[0]));
        return list;
    }
}
