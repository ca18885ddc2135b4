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

/** Freeze and screenshare, driven through the stand-in server. Staff is op, Bob is a player. */
class FreezeTest {

    private static final String FROZEN = "[Bob] [Staff] You have been frozen by Staff. Do not log out.";
    private static final String FREED = "[Bob] [Staff] You have been unfrozen by Staff.";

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

    private String where(String name) {
        return server.run("info " + name).get(0);
    }

    @Test
    void freezeTogglesAndHoldsInMidAirWithOurFlight() {
        server.run("tp Bob 0.5 70 0.5");
        List<String> out = server.run("cmd Staff /freeze Bob", "info Bob");
        assertTrue(out.contains("[Staff] [Staff] Bob is now frozen.") && out.contains(FROZEN));
        assertTrue(out.stream().anyMatch(l -> l.contains("flight allowed: true, flying: true")));
        out = server.run("cmd Staff /freeze Bob", "info Bob");
        assertTrue(out.contains("[Staff] [Staff] Bob is no longer frozen.") && out.contains(FREED));
        assertTrue(out.stream().anyMatch(l -> l.contains("flight allowed: false, flying: false")));
    }

    @Test
    void screenshareWithReasonAndEnd() {
        server.run("join Mod", "op Mod");
        List<String> out = server.run("cmd Staff /ss Bob using x-ray");
        assertTrue(out.contains("[Mod] [Staff] Staff froze Bob for a screenshare. using x-ray"));
        assertTrue(server.run("cmd Staff /ss Bob").contains("[Staff] [Staff] Bob is already frozen."));
        assertTrue(server.run("cmd Staff /ss end Bob").contains(FREED));
        assertTrue(server.run("cmd Staff /ss end Bob").contains("[Staff] [Staff] Bob is not frozen."));
    }

    @Test
    void frozenPlayerLooksAroundButDoesNotMove() {
        server.run("cmd Staff /freeze Bob", "move Bob 5 64 5 90 10");
        assertTrue(where("Bob").endsWith("world 0.5 64.0 0.5 (yaw 90.0, pitch 10.0)"));
        server.run("cmd Staff /freeze Bob", "move Bob 5 64 5 90 10");
        assertTrue(where("Bob").endsWith("world 5.0 64.0 5.0 (yaw 90.0, pitch 10.0)"));
    }

    @Test
    void onlyAllowedCommandsRun() {
        server.run("cmd Staff /freeze Bob");
        assertTrue(server.run("cmd Bob /report Staff hacking")
                .contains("[Bob] [Staff] You cannot use /report while frozen."));
        assertFalse(server.run("cmd Bob /msg Staff hi").stream().anyMatch(l -> l.contains("while frozen")));
    }

    @Test
    void reminderRepeats() {
        server.run("cmd Staff /freeze Bob");
        assertTrue(server.run("wait 200").contains("[Bob] [Staff] You are frozen (by Staff). Do not log out."));
    }

    @Test
    void quitWhileFrozenRunsTheQuitCommandsAndTheFreezeStays() {
        server.run("cmd Staff /freeze Bob");
        List<String> out = server.run("quit Bob");
        assertTrue(out.contains("[Staff] [Staff] Bob logged out while frozen (by Staff)."));
        assertTrue(out.contains("[console] Banned Bob: Logged out while frozen"));
        out = server.run("pardon Bob", "join Bob");
        assertTrue(out.contains("[Bob] [Staff] You are still frozen (by Staff). Do not log out."));
        assertTrue(out.contains("[Staff] [Staff] Bob is back and still frozen."));
    }

    @Test
    void freezeSurvivesRestart() {
        server.run("cmd Staff /freeze Bob", "restart", "join Staff");
        server.run("pardon Bob", "join Bob", "move Bob 5 64 5");
        assertTrue(where("Bob").endsWith("world 0.5 64.0 0.5 (yaw 0.0, pitch 0.0)"));
        assertTrue(server.run("cmd Staff /freeze Bob").contains(FREED));
    }

    @Test
    void playerMenuButtons() {
        server.run("cmd Staff /staffmod", "click Staff 24", "click Staff 0");
        assertTrue(server.run("click Staff 10").contains(FROZEN));
        assertTrue(server.run("click Staff 12").contains(FREED));
        assertTrue(server.run("click Staff 12")
                .contains("[Staff] [Staff] Bob is now frozen for a screenshare."));
    }
}
