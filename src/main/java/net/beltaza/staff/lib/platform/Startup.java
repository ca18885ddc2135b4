/*
 * Writes a single info line with the plug-in's name and descriptor version.
 */
package net.beltaza.staff.lib.platform;

import org.bukkit.plugin.Plugin;

/** The start-up report. */
public final class Startup {

    private Startup() {}

    /** Logs one line saying that the plug-in started, with its version. */
    public static void melde(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " started.");
    }
}
