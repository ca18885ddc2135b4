// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
