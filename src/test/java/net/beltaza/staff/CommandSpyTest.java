package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.beltaza.standin.StandinServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command spy, driven through the stand-in server. Staff is op, Bob is a player. */
class CommandSpyTest {

    @TempDir
    Path root;
    private StandinServer server;

    @BeforeEach
    void start() throws Exception {
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
        server.run("join Staff", "op Staff", "join Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void feedShowsCommandsButNotIgnoredOnesAndKeepsTypedText() {
        assertTrue(server.run("cmd Staff /cmdspy").contains("[Staff] [Staff] Command spy on."));
        assertTrue(server.run("cmd Bob /msg Staff {player} hi").contains("[Staff] [CS] Bob: /msg Staff {player} hi"));
        assertFalse(server.run("cmd Bob /login secret").stream().anyMatch(l -> l.contains("secret")));
        assertFalse(server.run("cmd Staff /msg Bob hey").stream().anyMatch(l -> l.contains("[CS]")));
        assertTrue(server.run("cmd Staff /cmdspy").contains("[Staff] [Staff] Command spy off."));
        assertFalse(server.run("cmd Bob /msg Staff hi").stream().anyMatch(l -> l.contains("[CS]")));
    }

    @Test
    void switchSurvivesRestartAndTheMenuShowsAndFlipsIt() {
        server.run("cmd Staff /cmdspy", "restart", "join Staff", "join Bob");
        assertTrue(server.run("cmd Bob /msg Staff hi").contains("[Staff] [CS] Bob: /msg Staff hi"));
        List<String> menu = server.run("cmd Staff /staffmod");
        assertTrue(menu.contains("  [14] COMMAND_BLOCK \"Command spy: ON\" | Click to toggle"));
        assertTrue(server.run("click Staff 14").contains("[Staff] [Staff] Command spy off."));
        assertFalse(server.run("cmd Bob /msg Staff hi").stream().anyMatch(l -> l.contains("[CS]")));
    }
}
