// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
