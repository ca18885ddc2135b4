// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) { this(new InputStreamReader(stream, StandardCharsets.UTF_8)); }

    /** Throws IllegalArgumentException for a broken plugin.yml (the real one throws InvalidDescriptionException). */
    public PluginDescriptionFile(Reader reader) {
        if (!(new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> map)) throw new IllegalArgumentException("plugin.yml is not a map");
        // Only presence is checked; Bukkit also rejects names with other characters than letters,
        // digits, space, _, . and -, and turns spaces into underscores.
        name = required(map, "name");
        // Bukkit also refuses a main class in the org.bukkit package.
        main = required(map, "main");
        version = required(map, "version");
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) for (Map.Entry<?, ?> pe : p.entrySet()) props.put(pe.getKey().toString(), pe.getValue());
                commands.put(e.getKey().toString(), props);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Map<?, ?> p = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
                // An unknown default becomes null here, and so OP, while Bukkit throws for it.
                PermissionDefault def = p.get("default") == null ? null : PermissionDefault.getByName(p.get("default").toString());
                permissions.add(new Permission(e.getKey().toString(), def));
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        if (map.get(key) == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return map.get(key).toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
    public String getFullName() { return name + " v" + version; }
}
