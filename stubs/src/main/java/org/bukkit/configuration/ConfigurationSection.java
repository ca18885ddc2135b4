// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Only these accessors exist; Bukkit's one-argument getBoolean and getDouble, for example, are
 * absent.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    String getCurrentPath();
    Object get(String path);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    boolean isList(String path);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
