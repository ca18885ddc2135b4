// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** A plug-in's logger: each line carries the plug-in's name and goes to the server log. */
public class PluginLogger extends Logger {
    private final String pluginName;

    public PluginLogger(Plugin context) {
        super(context.getClass().getCanonicalName(), null);
        // This is always the plug-in's name; Bukkit uses the plugin.yml prefix instead when one is
        // set.
        pluginName = "[" + context.getDescription().getName() + "] ";
        setParent(Bukkit.getServer().getLogger());
    }

    @Override
    public void log(LogRecord logRecord) {
        logRecord.setMessage(pluginName + logRecord.getMessage());
        super.log(logRecord);
    }
}
