package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.standin.StandinServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClearChatCommandTest {

    @TempDir
    Path root;
    private StandinServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    @Test
    void clearsEveryChatButTheBypassers() throws Exception {
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
        server.run("join Alice", "join Bob", "join Carol", "op Alice",
                "perm Carol skstaff.clearchat.bypass", "perm Alice skstaff.clearchat.bypass false");

        assertTrue(server.run("cmd Bob /clearchat").contains("[Bob] [Staff] You do not have permission to do that."));

        List<String> out = server.run("cmd Alice /clearchat");
        // Bob: 100 blank lines, then who cleared it; Carol keeps her chat; Alice is told last.
        assertEquals(100, out.stream().filter(l -> l.equals("[Bob]  ") || l.equals("[Bob] ")).count());
        assertTrue(out.contains("[Bob] [Staff] The chat was cleared by Alice."));
        assertTrue(out.contains("[Carol] [Staff] Alice cleared the chat - yours was kept."));
        assertTrue(out.stream().noneMatch(l -> l.equals("[Carol]  ") || l.equals("[Carol] ")));
        assertEquals("[Alice] [Staff] The chat was cleared.",
                out.stream().filter(l -> l.startsWith("[Alice] [Staff]")).reduce((a, b) -> b).orElse(""));

        Path settings = root.resolve("plugins/SKStaff/settings.yml");
        Files.writeString(settings, Files.readString(settings)
                .replace("clearchat:\n  enabled: true", "clearchat:\n  enabled: false"));
        server.run("reload");
        out = server.run("cmd Alice /clearchat");
        assertEquals(List.of("[Alice] [Staff] This feature is switched off."),
                out.stream().filter(l -> l.startsWith("[Alice]")).toList());
    }
}
