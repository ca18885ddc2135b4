package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.standin.StandinServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandSwitchesTest {

    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    @TempDir
    Path root;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** The owner's settings.yml holds only this; the rest comes from the bundled file. */
    private void switches(String yaml) throws Exception {
        Path settings = root.resolve("plugins/SKStaff/settings.yml");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "commands:\n" + yaml);
    }

    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void switchedOffAtStartIsNeverRegistered() throws Exception {
        switches("  sudo: false\n  ss: false\n");
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
        List<String> log = server.output();
        assertTrue(has(log, "Not registering /sudo, /ss, /screenshare (switched off)"), String.join("\n", log));
        assertFalse(has(log, "missing from plugin.yml"));

        server.run("join Alice", "op Alice");
        assertTrue(server.run("cmd Alice /sudo Bob hi").contains("[Alice] " + UNKNOWN));
        assertTrue(server.run("cmd Alice /screenshare Bob").contains("[Alice] " + UNKNOWN));
        assertTrue(has(server.run("cmd Alice /freeze"), "[Alice] [Staff] Usage: /freeze <player>"));

        // Switched on again: only a restart can bring it.
        switches("  sudo: true\n");
        assertTrue(has(server.run("cmd Alice /skstaff reload"), "/sudo was switched on, but was not registered at startup"));
        assertTrue(server.run("cmd Alice /sudo Bob hi").contains("[Alice] " + UNKNOWN));
        server.run("restart", "join Alice");
        assertTrue(has(server.run("cmd Alice /sudo"), "[Alice] [Staff] Usage: /sudo"));
    }

    @Test
    void reloadHidesAndBringsBackCommands() throws Exception {
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
        server.run("join Alice", "op Alice");
        assertTrue(has(server.run("cmd Alice /nick"), "[Alice] [Staff] Usage: /nick"));

        switches("  nick: false\n  sc: false\n");
        server.run("cmd Alice /skstaff reload");
        for (String line : List.of("/nick", "/skstaff:nick", "/sc", "/staffchat", "/skstaff:staffchat")) {
            assertTrue(server.run("cmd Alice " + line).contains("[Alice] " + UNKNOWN), line);
        }

        switches("  nick: true\n");
        server.run("cmd Alice /skstaff reload");
        assertTrue(has(server.run("cmd Alice /nick"), "[Alice] [Staff] Usage: /nick"));
        assertTrue(has(server.run("cmd Alice /staffchat"), "[Alice] [Staff] Staff chat on"));
    }
}
