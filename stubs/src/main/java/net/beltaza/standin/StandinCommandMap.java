// Stand-in of the Minecraft host: the command map with its knownCommands (own code).
package net.beltaza.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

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
            register(c.getLabel(), c, false, prefix);
            List<String> aliases = new ArrayList<>();
            for (String alias : c.getAliases()) if (register(alias, c, true, prefix)) aliases.add(alias);
            c.setAliases(aliases);
        }
    }

    /** The label always goes in with the prefix; without it only when no other command holds it (an alias never takes a label). */
    private boolean register(String label, Command command, boolean alias, String prefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + label, command);
        Command present = knownCommands.get(label);
        if (present != null && present != command && (alias || present.getLabel().equals(label))) return false;
        knownCommands.put(label, command);
        return true;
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
            String rest = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;
            if (getName().equals("list")) {
                List<String> names = new ArrayList<>();
                for (Player p : server.getOnlinePlayers()) names.add(p.getName());
                sender.sendMessage("There are " + names.size() + " players online: " + String.join(", ", names));
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage("\u00A7cUsage: " + getUsage());
                return true;
            }
            Player target = server.getPlayerExact(args[0]);
            Player other = args.length > 1 ? server.getPlayerExact(args[1]) : null;
            switch (getName()) {
                case "say" -> {
                    String line = "[" + sender.getName() + "] " + String.join(" ", args);
                    server.getConsoleSender().sendMessage(line);
                    for (Player p : server.getOnlinePlayers()) p.sendMessage(line);
                }
                case "ban" -> {
                    server.bans().addBan(args[0], rest, null, sender.getName());
                    if (target != null) target.kickPlayer("You are banned from this server." + (rest == null ? "" : "\nReason: " + rest));
                    sender.sendMessage("Banned " + args[0] + ": " + (rest == null ? "Banned by an operator." : rest));
                }
                case "pardon" -> {
                    server.bans().pardon(args[0]);
                    sender.sendMessage("Unbanned " + args[0]);
                }
                case "op", "deop" -> {
                    server.setOp(server.getOfflinePlayer(args[0]).getUniqueId(), getName().equals("op"));
                    sender.sendMessage("Made " + args[0] + (getName().equals("op") ? " a server operator" : " no longer a server operator"));
                }
                case "kick" -> {
                    if (target != null) target.kickPlayer(rest == null ? "Kicked by an operator" : rest);
                }
                case "gamemode" -> {
                    Player who = args.length > 1 ? other : sender instanceof Player p ? p : null;
                    if (who != null) who.setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
                }
                case "tp" -> {
                    if (target != null && other != null) target.teleport(other.getLocation(), PlayerTeleportEvent.TeleportCause.COMMAND);
                }
                default -> { }
            }
            if ((getName().equals("kick") || getName().equals("tp")) && target == null) sender.sendMessage("\u00A7cNo player was found");
            return true;
        }
    }
}
