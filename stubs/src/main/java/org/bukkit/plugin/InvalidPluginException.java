// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message, Throwable cause) { super(message, cause); }
}
