/*
 * Checks the file storage that StorageFactory.baue builds for a plug-in. Records are string maps
 * kept per collection and key, written to one YAML file per collection, and read back by a fresh
 * instance built on the same folder. The second test covers the settings section: a different
 * folder, a broken file that must fail when read, and an unknown storage type that must fail when
 * built.
 */
package net.beltaza.staff.lib.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.beltaza.staff.lib.TestPlugin;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @Test
    void recordsSurviveARestartAndReadsAreCopies(@TempDir Path dir) {
        TestPlugin test = new TestPlugin(dir.toFile(), Map.of());
        Storage storage = StorageFactory.baue(test.plugin, null);
        // The reason value holds a colon, quotes and a hash, all YAML syntax if written bare, so
        // reading it back intact after the restart shows that values are escaped.
        storage.write("staff-reports", "1", Map.of("reason", "x: 'y' # z", "status", "true"));
        storage.write("staff-reports", "2", Map.of("reason", "gone"));
        storage.write("staff-nicks", "a1b2", Map.of("nick", "&cBob"));
        storage.flush();
        // The delete comes after flush and before close, so record 2 is gone after the restart
        // only if close also writes out pending changes.
        storage.delete("staff-reports", "2");
        // Record 1 still comes back after the restart even though this map was cleared before
        // close, so clearing what readAll returns does not reach the stored records.
        Map<String, Map<String, String>> snapshot = storage.readAll("staff-reports");
        snapshot.clear();
        storage.close();
        assertTrue(Files.exists(dir.resolve("data/staff-reports.yml")));

        Storage restarted = StorageFactory.baue(test.plugin, null);
        assertEquals(Map.of("1", Map.of("reason", "x: 'y' # z", "status", "true")), restarted.readAll("staff-reports"));
        assertEquals(Map.of("a1b2", Map.of("nick", "&cBob")), restarted.readAll("staff-nicks"));
        // A collection that was never written reads as an empty map, neither null nor an error.
        assertEquals(Map.of(), restarted.readAll("staff-ips"));
    }

    @Test
    void honoursTheSectionAndRefusesUnknownTypesAndBrokenFiles(@TempDir Path dir) throws Exception {
        TestPlugin test = new TestPlugin(dir.toFile(), Map.of());
        YamlConfiguration settings = new YamlConfiguration();
        settings.set("storage.folder", "saves");
        // With only storage.folder set, files go under saves/ instead of the data/ folder used
        // when the section is null.
        Storage storage = StorageFactory.baue(test.plugin, settings.getConfigurationSection("storage"));
        storage.write("staff-frozen", "u", Map.of("by", "Mod"));
        storage.flush();
        assertTrue(Files.exists(dir.resolve("saves/staff-frozen.yml")));
        // A broken file is refused rather than read as empty and overwritten on the next flush.
        Files.writeString(dir.resolve("saves/staff-ips.yml"), "u: [broken\n");
        assertThrows(IllegalStateException.class, () -> storage.readAll("staff-ips"));
        settings.set("storage.type", "mongodb");
        assertThrows(IllegalArgumentException.class,
                () -> StorageFactory.baue(test.plugin, settings.getConfigurationSection("storage")));
    }
}
