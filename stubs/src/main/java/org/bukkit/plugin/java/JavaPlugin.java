// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

/** The base of a plug-in's main class; it must be loaded by a {@link PluginClassLoader}. */
public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private PluginClassLoader classLoader;
    private Logger logger;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader loader)) throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        loader.initialize(this);
    }

    final void init(Server server, PluginDescriptionFile description, File dataFolder, PluginClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = loader;
        this.logger = new PluginLogger(this);
    }

    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return isEnabled; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }

    /** A resource of the plug-in's own jar, or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    protected final void setEnabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public PluginCommand getCommand(String name) {
        String alias = name.toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(alias);
        if (command == null || command.getPlugin() != this) command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + alias);
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public void onLoad() {}
    @Override public void onDisable() {}
    @Override public void onEnable() {}
    @Override public final String toString() { return description.getFullName(); }

    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        if (!(clazz.getClassLoader() instanceof PluginClassLoader loader)) throw new IllegalArgumentException(clazz + " is not provided by " + PluginClassLoader.class);
        if (loader.plugin == null) throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
        return loader.plugin;
    }
}
