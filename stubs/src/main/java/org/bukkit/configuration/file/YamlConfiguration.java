// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file, read and written with SnakeYAML; the leading comment lines are its header. */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setWidth(Integer.MAX_VALUE);
        Map<String, Object> plain = plain(this);
        String body = plain.isEmpty() ? "" : new Yaml(dump).dump(plain);
        StringBuilder out = new StringBuilder();
        for (String line : options.getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        if (out.length() > 0 && !body.isEmpty()) out.append('\n');
        return out.append(body).toString();
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            result.put(key, section.get(key) instanceof ConfigurationSection s ? plain(s) : section.get(key));
        }
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions loader = new LoaderOptions();
        loader.setMaxAliasesForCollections(Integer.MAX_VALUE);
        Object input;
        try {
            // Loads with a plain SafeConstructor, so maps with Bukkit's == type key stay plain
            // sections here, where Bukkit's own constructor turns them into serializable objects.
            input = new Yaml(new SafeConstructor(loader)).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (input != null && !(input instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        List<String> header = new ArrayList<>();
        // The header is the run of leading lines starting with #, up to the first other line;
        // comments further down are dropped and not written back, whereas Bukkit's
        // YamlConfiguration also keeps comments on keys.
        for (String line : contents.split("\n", -1)) {
            if (!line.startsWith("#")) break;
            header.add(line.startsWith("# ") ? line.substring(2) : line.substring(1));
        }
        options.setHeader(header);
        if (input != null) fill(this, (Map<?, ?>) input);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> input) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) fill(section.createSection(key), m);
            else section.set(key, e.getValue());
        }
    }

    public YamlConfigurationOptions options() { return options; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException ex) {
            logger().log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    /**
     * Falls back to the global logger when no server is set; Bukkit's own loadConfiguration logs
     * through Bukkit.getLogger(), which needs a server.
     */
    private static Logger logger() { return Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getGlobal(); }
}
