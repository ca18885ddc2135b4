/*
 * Loads one YAML configuration file and falls back to a copy of the same file bundled in the
 * plug-in's jar. load() may first write the bundled text to disk and then parses it as defaults.
 * It reads the owner's file, or uses the defaults when that file is absent or broken, and can fill
 * missing leaf keys in memory. The owner's file is only ever written when it does not exist.
 */
package net.beltaza.staff.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * A YAML file in the plug-in's data folder, backed by the jar resource of the same name. Each
 * (re)load builds a new ConfigFile; there is no reload in place.
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String fileName;
    private final File file;
    /**
     * Starts empty, so yaml() before any load returns an empty configuration.
     */
    private YamlConfiguration yaml = new YamlConfiguration();

    /** fileName is relative to the data folder and names the bundled resource as well. */
    public ConfigFile(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.file = new File(plugin.getDataFolder(), fileName);
    }

    /**
     * Reads the file. With copyDefaults, a missing file is first copied from the jar, and keys the
     * bundled file has but the owner's file lacks are filled in memory - except anything at or under
     * ownedPaths, whose contents belong to the server owner (an emptied list stays empty), and any key
     * under a plain value the owner wrote where the bundled file has a section. Broken YAML
     * is logged and the bundled file is used in memory; the owner's file is left as it is.
     */
    public ConfigFile load(boolean copyDefaults, String... ownedPaths) {
        String bundledText = bundled();
        // A failed write is only logged; the file then still does not exist, and the defaults are
        // used below.
        if (copyDefaults && bundledText != null && !file.exists()) {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), bundledText, StandardCharsets.UTF_8);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create " + realPath(), e);
            }
        }
        // With no bundled resource this is an empty configuration.
        YamlConfiguration defaults = parse(bundledText, "the bundled " + fileName);
        // Reached when copyDefaults is false, the jar has no resource, or creating the file
        // failed.
        if (!file.exists()) {
            yaml = defaults;
            return this;
        }
        try {
            yaml = new YamlConfiguration();
            yaml.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException | RuntimeException e) {
            plugin.getLogger().severe(realPath() + " could not be read (" + e.getMessage()
                    + ") - using the bundled defaults until it is fixed.");
            yaml = defaults;
            return this;
        }
        if (copyDefaults) {
            // getKeys(true) lists every nested path. Sections are skipped because setting a leaf
            // creates its parents, so only missing values are filled in.
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !owned(key, ownedPaths) && !yaml.contains(key)
                        && !shadowed(key)) {
                    yaml.set(key, defaults.get(key));
                }
            }
        }
        return this;
    }

    /** The file's contents. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path as the server owner sees it, e.g. {@code plugins/SKStaff/settings.yml}. */
    public String realPath() {
        return file.getPath();
    }

    private static boolean owned(String key, String[] ownedPaths) {
        for (String path : ownedPaths) {
            // Example: with owned path "ranks", the keys "ranks" and "ranks.admin" match but
            // "ranksets" does not, because of the added dot.
            if (key.equals(path) || key.startsWith(path + ".")) return true;
        }
        return false;
    }

    /** The owner's file holds a plain value on the way to key, e.g. {@code players: none} above {@code players.menu}. */
    private boolean shadowed(String key) {
        // Example: for "players.menu.size" it checks "players" and then "players.menu"; a
        // non-section value at either blocks the fill.
        for (int dot = key.indexOf('.'); dot > 0; dot = key.indexOf('.', dot + 1)) {
            Object value = yaml.get(key.substring(0, dot));
            if (value != null && !(value instanceof ConfigurationSection)) return true;
        }
        return false;
    }

    /** The bundled resource as text, or null if the jar has none. */
    private String bundled() {
        try (InputStream in = plugin.getResource(fileName)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read the bundled " + fileName, e);
            return null;
        }
    }

    private YamlConfiguration parse(String text, String what) {
        YamlConfiguration parsed = new YamlConfiguration();
        // Null text, meaning no bundled resource, gives an empty configuration.
        if (text == null) return parsed;
        try {
            parsed.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            plugin.getLogger().severe(what + " is broken: " + e.getMessage());
        }
        return parsed;
    }
}
