// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String msg) { super(msg); }
}
