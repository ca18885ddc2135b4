// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/** Turns the commands of a plugin.yml into {@link PluginCommand}s. */
public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> props = entry.getValue();
            if (props.get("usage") != null) command.setUsage(props.get("usage").toString());
            List<String> aliases = new ArrayList<>();
            // Only list aliases are read; Bukkit also takes one string as an alias.
            if (props.get("aliases") instanceof List<?> l) for (Object o : l) aliases.add(o.toString());
            command.setAliases(aliases);
            commands.add(command);
        }
        return commands;
    }
}
