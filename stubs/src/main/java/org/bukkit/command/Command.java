// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command; the server keeps them in its command map. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    protected String usageMessage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Visible player names, as the server completes them. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Matches stay unsorted, and no arguments lists all visible names; Bukkit sorts ignoring
        // case and gives none then.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if ((!(sender instanceof Player v) || v.canSee(p)) && p.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        return names;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public void setPermission(String permission) { this.permission = permission; }
    /**
     * Bukkit also passes an empty permission and tries each ;-separated part.
     */
    public boolean testPermissionSilent(CommandSender target) { return permission == null || target.hasPermission(permission); }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("\u00A7cI'm sorry, but you do not have permission to perform this command.");
        return false;
    }
}
