/*
 * Unit tests of ConfigFile.load with a TestPlugin. On first run the bundled settings.yml is copied
 * unchanged. Later loads fill missing keys from the bundle in memory only, while named list paths
 * keep the owner's value even when empty. An owner's plain value stands over a bundled section.
 * Broken YAML falls back to the bundle, keeps the owner's file and logs a SEVERE line with its
 * path.
 */
package net.beltaza.staff.lib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.beltaza.staff.lib.TestPlugin;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    /**
     * The text block drops the shared indent, so keys start at column zero and the text ends with
     * a newline.
     */
    private static final String BUNDLED = """
            prefix: "[S] "
            messages:
              hello: "Hello {player}"
              bye: "Bye"
            freeze:
              allowed-commands: [msg, r]
            """;

    @Test
    void copiesOnFirstRunThenFillsMissingKeysButNotTheOwnersLists(@TempDir Path dir) throws Exception {
        TestPlugin test = new TestPlugin(dir.toFile(), Map.of("settings.yml", BUNDLED));
        YamlConfiguration first = new ConfigFile(test.plugin, "settings.yml").load(true, "freeze.allowed-commands").yaml();
        // The first-run copy matches the bundled text exactly.
        assertEquals(BUNDLED, Files.readString(dir.resolve("settings.yml")));
        assertEquals(List.of("msg", "r"), first.getStringList("freeze.allowed-commands"));

        String owners = "messages:\n  hello: \"Hi\"\nfreeze:\n  allowed-commands: []\n";
        Files.writeString(dir.resolve("settings.yml"), owners);
        YamlConfiguration yaml = new ConfigFile(test.plugin, "settings.yml").load(true, "freeze.allowed-commands").yaml();
        assertEquals("Hi", yaml.getString("messages.hello", ""));
        assertEquals("Bye", yaml.getString("messages.bye", ""));
        assertEquals("[S] ", yaml.getString("prefix", ""));
        // The owner's empty list wins over the bundled [msg, r] because this path was named in
        // load.
        assertEquals(List.of(), yaml.getStringList("freeze.allowed-commands"));
        assertEquals(owners, Files.readString(dir.resolve("settings.yml")), "filled in memory only");
    }

    @Test
    void anOwnersPlainValueAboveBundledKeysStaysAsWritten(@TempDir Path dir) throws Exception {
        TestPlugin test = new TestPlugin(dir.toFile(), Map.of("settings.yml", BUNDLED));
        Files.writeString(dir.resolve("settings.yml"), "messages: none\n");
        YamlConfiguration yaml = new ConfigFile(test.plugin, "settings.yml").load(true).yaml();
        // The scalar "none" where the bundle has a section is kept, yet the unrelated missing
        // prefix is still added.
        assertEquals("none", yaml.get("messages"));
        assertEquals("[S] ", yaml.getString("prefix", ""));
    }

    @Test
    void brokenYamlFallsBackToTheBundledFileAndKeepsTheOwnersFile(@TempDir Path dir) throws Exception {
        TestPlugin test = new TestPlugin(dir.toFile(), Map.of("settings.yml", BUNDLED));
        // The unclosed quote and bracket make this file unparseable.
        String broken = "messages:\n  hello: \"Hi\n  bye: [\n";
        Files.writeString(dir.resolve("settings.yml"), broken);
        ConfigFile file = new ConfigFile(test.plugin, "settings.yml").load(true, "freeze.allowed-commands");
        assertEquals("Hello {player}", file.yaml().getString("messages.hello", ""));
        assertEquals(broken, Files.readString(dir.resolve("settings.yml")));
        assertTrue(test.log.stream().anyMatch(line -> line.startsWith("SEVERE") && line.contains(file.realPath())),
                test.log.toString());
    }
}
