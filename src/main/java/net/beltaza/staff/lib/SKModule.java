/*
 * Base class of this library's plug-ins; it adds only disableSelf, which has the server's plugin
 * manager disable this plug-in.
 */
package net.beltaza.staff.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of a plug-in built on this library. It only adds what the plug-in's start-up shell needs on
 * top of {@link JavaPlugin}; the life-cycle methods stay open for the subclass.
 */
public abstract class SKModule extends JavaPlugin {

    /** Switches this plug-in off, e.g. after a failed start. The server then calls onDisable. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
