// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads, enables and disables jar plug-ins. */
public final class JavaPluginLoader {
    private final Server server;

    public JavaPluginLoader(Server instance) { this.server = instance; }

    /** Reads plugin.yml, creates the class loader and the main class; nothing is called on it yet. */
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            if (jar.getJarEntry("plugin.yml") == null) throw new InvalidPluginException("Jar does not contain plugin.yml", null);
            try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
            return new PluginClassLoader(server, getClass().getClassLoader(), description, new File(file.getParentFile(), description.getName()), file).plugin;
        } catch (IOException | RuntimeException ex) {
            throw new InvalidPluginException(ex.toString(), ex);
        }
    }

    public void enablePlugin(Plugin plugin) { setEnabled(plugin, true); }
    public void disablePlugin(Plugin plugin) { setEnabled(plugin, false); }

    private void setEnabled(Plugin plugin, boolean enabled) {
        if (plugin.isEnabled() == enabled) return;
        String name = plugin.getDescription().getFullName();
        server.getLogger().info((enabled ? "Enabling " : "Disabling ") + name);
        try {
            ((JavaPlugin) plugin).setEnabled(enabled);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Error occurred while " + (enabled ? "enabling " : "disabling ") + name, ex);
        }
    }

    /** Closes the plug-in's class loader once it is disabled for good. */
    public void closePlugin(Plugin plugin) {
        try {
            if (plugin.getClass().getClassLoader() instanceof PluginClassLoader loader) loader.close();
        } catch (IOException ignored) {
            // the jar stays open until the JVM ends
        }
    }
}
