package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.beltaza.standin.StandinServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandTest {

    @TempDir
    Path root;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void reloadShowsChangedTextsAndNeedsThePermission() throws Exception {
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
        server.run("join Alice", "join Bob", "op Alice");

        Path settings = root.resolve("plugins/SKStaff/settings.yml");
        Files.writeString(settings, Files.readString(settings)
                .replace("vanish-on: \"You are now &cvanished&7.\"", "vanish-on: \"Gone from sight.\""));

        assertTrue(server.run("cmd Bob /skstaff reload").contains("[Bob] [Staff] You do not have permission to do that."));
        assertTrue(server.run("cmd Alice /vanish").contains("[Alice] [Staff] You are now vanished."));
        server.run("cmd Alice /vanish");

        assertTrue(server.run("cmd Alice /skstaff reload").contains("[Alice] [Staff] Settings and menus reloaded."));
        assertTrue(server.run("cmd Alice /vanish").contains("[Alice] [Staff] Gone from sight."));
        assertTrue(server.run("cmd Alice /skstaff").contains("[Alice] [Staff] SKStaff 1.0.0 - /skstaff reload"));
    }
}
