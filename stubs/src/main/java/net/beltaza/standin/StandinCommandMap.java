// Stand-in of the Minecraft host: the command map with its knownCommands (own code).
package net.beltaza.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Every command under its label, {@code prefix:label}, its aliases and {@code prefix:alias}, in
 * lower case. Plug-ins may edit {@link #knownCommands}; dispatching always reads it.
 */
public class StandinCommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();
    private final StandinServer server;

    StandinCommandMap(StandinServer server) { this.server = server; }

    public void registerAll(String fallbackPrefix, List<Command> commands) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        for (Command c : commands) {
            List<String> labels = new ArrayList<>(c.getAliases());
            labels.add(c.getName());
            for (String label : labels) {
                knownCommands.put(prefix + ":" + label.toLowerCase(Locale.ROOT), c);
                // Plain labels overwrite whatever held them, so the last command registered wins;
                // Bukkit's SimpleCommandMap keeps a plain label that is already taken and gives
                // the newcomer only its prefixed label.
                knownCommands.put(label.toLowerCase(Locale.ROOT), c);
            }
        }
    }

    public Command getCommand(String name) { return knownCommands.get(name.toLowerCase(Locale.ROOT)); }

    /** Removes a plug-in's commands (on restart). */
    void unregisterPrefix(String prefix) {
        List<Command> gone = new ArrayList<>();
        knownCommands.entrySet().removeIf(e -> e.getKey().startsWith(prefix.toLowerCase(Locale.ROOT) + ":") && gone.add(e.getValue()));
        knownCommands.values().removeIf(gone::contains);
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        Command target = args.length == 0 ? null : getCommand(args[0]);
        if (target == null) return false;
        try {
            target.execute(sender, args[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable ex) {
            // Errors are handled here, with a message to the sender and a log record, and dispatch
            // still returns true; Bukkit's SimpleCommandMap wraps them in a CommandException and
            // throws it to its caller.
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, ex.getMessage(), ex instanceof CommandException && ex.getCause() != null ? ex.getCause() : ex);
        }
        return true;
    }

    /** Completions of "label args..." (no leading slash); null when there is no such command. */
    public List<String> tabComplete(CommandSender sender, String partial) {
        int space = partial.indexOf(' ');
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> e : knownCommands.entrySet()) {
                if (!e.getKey().contains(":") && e.getKey().startsWith(partial.toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) labels.add(e.getKey());
            }
            labels.sort(null);
            return labels;
        }
        Command target = getCommand(partial.substring(0, space));
        if (target == null || !target.testPermissionSilent(sender)) return null;
        return target.tabComplete(sender, partial.substring(0, space).toLowerCase(Locale.ROOT), partial.substring(space + 1).split(" ", -1));
    }

    /** The server's own commands (namespace "minecraft"), op only. */
    static final class Builtin extends Command {
        private final StandinServer server;

        Builtin(StandinServer server, String name) {
            super(name);
            this.server = server;
            setUsage("/" + name + " <player>");
            setPermission("minecraft.command." + name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!testPermission(sender)) return true;
            if (args.length == 0) {
                sender.sendMessage("\u00A7cUsage: " + usageMessage);
                return true;
            }
            String rest = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
            switch (getName()) {
                case "ban" -> {
                    server.bans().addBan(args[0], rest, null, sender.getName());
                    Player target = server.getPlayerExact(args[0]);
                    if (target != null) target.kickPlayer("You are banned from this server." + (rest == null ? "" : "\nReason: " + rest));
                    sender.sendMessage("Banned " + args[0] + ": " + (rest == null ? "Banned by an operator." : rest));
                }
                case "pardon" -> {
                    server.bans().pardon(args[0]);
                    sender.sendMessage("Unbanned " + args[0]);
                }
                default -> {
                    server.setOp(server.getOfflinePlayer(args[0]).getUniqueId(), getName().equals("op"));
                    sender.sendMessage("Made " + args[0] + (getName().equals("op") ? " a server operator" : " no longer a server operator"));
                }
            }
            return true;
        }
    }
}
