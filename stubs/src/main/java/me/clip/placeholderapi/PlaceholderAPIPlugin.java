// Stand-in of PlaceholderAPI (the placeholder plug-in the host may run): only what the plug-in calls.
package me.clip.placeholderapi;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/** The PlaceholderAPI plug-in, built into the stand-in server: it holds the registered expansions. */
public final class PlaceholderAPIPlugin implements Plugin {
    private static volatile PlaceholderAPIPlugin instance;
    private final Server server;
    private final PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(
            "name: PlaceholderAPI\nmain: me.clip.placeholderapi.PlaceholderAPIPlugin\nversion: 2.11.6-standin\n"));
    private final File dataFolder;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
    private Logger logger;
    private boolean enabled;

    public PlaceholderAPIPlugin(Server server, File pluginsFolder) {
        this.server = server;
        this.dataFolder = new File(pluginsFolder, "PlaceholderAPI");
    }

    public static PlaceholderAPIPlugin getInstance() { return instance; }

    public boolean register(PlaceholderExpansion expansion) {
        if (!enabled || expansion.getIdentifier() == null) return false;
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Successfully registered internal expansion: " + expansion.getIdentifier() + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** Drops the expansions whose classes come from a plug-in that is being disabled. */
    public void unregisterAll(Plugin owner) {
        expansions.values().removeIf(e -> e.getClass().getClassLoader() instanceof PluginClassLoader && JavaPlugin.getProvidingPlugin(e.getClass()) == owner);
    }

    public PlaceholderExpansion expansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    /**
     * This stub always returns null from getResource, while a real plug-in returns the named file
     * from its jar, or null only when the jar lacks it.
     */
    @Override public InputStream getResource(String filename) { return null; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void onLoad() {}

    @Override
    public void onEnable() {
        enabled = true;
        instance = this;
    }

    @Override
    public void onDisable() {
        enabled = false;
        expansions.clear();
        if (instance == this) instance = null;
    }

    @Override
    public Logger getLogger() {
        if (logger == null) logger = new PluginLogger(this);
        return logger;
    }

    @Override public String getName() { return description.getName(); }
}
