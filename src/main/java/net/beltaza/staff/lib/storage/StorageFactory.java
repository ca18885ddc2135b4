/*
 * Picks and builds the Storage named in the settings; YAML file storage is the only kind offered.
 */
package net.beltaza.staff.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage the {@code storage} section of the settings asks for. */
public final class StorageFactory {

    private StorageFactory() {}

    /**
     * The storage for {@code storage: {type: yaml, folder: data}} (both the defaults, the section may
     * be null): one YAML file per namespace in that folder of the data folder. An unknown type or a
     * folder that cannot be created throws an unchecked exception.
     */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String type = section == null ? "yaml" : section.getString("type", "yaml");
        // The type is trimmed and lowercased, so " YAML " is accepted; anything else throws before
        // any folder is created.
        if (!"yaml".equals(type.trim().toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("storage.type '" + type + "' is not supported - use yaml");
        }
        String folder = section == null ? "data" : section.getString("folder", "data");
        // The folder resolves inside the plug-in's data folder, and the YamlStorage constructor
        // creates it.
        return new YamlStorage(new File(plugin.getDataFolder(), folder));
    }
}
