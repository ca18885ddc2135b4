/*
 * Drives freeze and screenshare: /freeze toggles a player, /ss freezes with an optional reason and
 * /ss end releases him, and menu buttons do both. A frozen player may turn his head but not move,
 * may run only some commands, and is reminded on a timer. When he quits, staff are told and the
 * quit commands run. He stays frozen over a rejoin and over a restart.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Freeze and screenshare, driven through the stand-in server. Staff is op, Bob is a player. */
class FreezeTest extends StandinCase {

    /**
     * The lines Bob gets when Staff freezes and releases him; several tests and the menu buttons
     * share them.
     */
    private static final String FROZEN = "[Bob] [Staff] You have been frozen by Staff. Do not log out.";
    private static final String FREED = "[Bob] [Staff] You have been unfrozen by Staff.";

    @BeforeEach
    void staffAndBob() {
        server.run("join Staff", "op Staff", "join Bob");
    }

    /**
     * First line of the info report, which ends with the world, the position, the yaw and the
     * pitch.
     */
    private String where(String name) {
        return server.run("info " + name).get(0);
    }

    @Test
    void freezeTogglesAndHoldsInMidAirWithOurFlight() throws Exception {
        // Bob is put up in the air, so the freeze must hold him there with flight.
        server.run("tp Bob 0.5 70 0.5");
        List<String> out = expect("cmd Staff /freeze Bob\ninfo Bob", "[Staff] [Staff] Bob is now frozen.", FROZEN);
        // Freezing grants flight and sets flying so Bob does not fall; unfreezing takes both away
        // again.
        assertTrue(out.stream().anyMatch(l -> l.contains("flight allowed: true, flying: true")));
        out = expect("cmd Staff /freeze Bob\ninfo Bob", "[Staff] [Staff] Bob is no longer frozen.", FREED);
        assertTrue(out.stream().anyMatch(l -> l.contains("flight allowed: false, flying: false")));
        // Switched off by a reload while frozen: the flight goes as after an unfreeze.
        server.run("cmd Staff /freeze Bob");
        settings("cmd Staff /skstaff reload", "freeze:\n  enabled: true", "freeze:\n  enabled: false");
        assertTrue(server.run("info Bob").toString().contains("flight allowed: false, flying: false"));
    }

    @Test
    void screenshareWithReasonAndEnd() {
        server.run("join Mod", "op Mod");
        // The reason is appended to the announcement that the other staff member, Mod, receives.
        expect("cmd Staff /ss Bob using x-ray", "[Mod] [Staff] Staff froze Bob for a screenshare. using x-ray");
        // Unlike /freeze, /ss on a player who is already frozen is refused rather than releasing
        // him.
        expect("cmd Staff /ss Bob", "[Staff] [Staff] Bob is already frozen.");
        expect("cmd Staff /ss end Bob", FREED);
        expect("cmd Staff /ss end Bob", "[Staff] [Staff] Bob is not frozen.");
    }

    @Test
    void frozenPlayerLooksAroundButDoesNotMove() {
        server.run("cmd Staff /freeze Bob", "move Bob 5 64 5 90 10");
        // The position snaps back to 0.5 64 0.5, yet the new yaw 90 and pitch 10 are kept.
        assertTrue(where("Bob").endsWith("world 0.5 64.0 0.5 (yaw 90.0, pitch 10.0)"));
        server.run("cmd Staff /freeze Bob", "move Bob 5 64 5 90 10");
        // After the second /freeze toggles him free, the same move lands at 5 64 5.
        assertTrue(where("Bob").endsWith("world 5.0 64.0 5.0 (yaw 90.0, pitch 10.0)"));
    }

    @Test
    void onlyAllowedCommandsRun() {
        server.run("cmd Staff /freeze Bob");
        // /report is not among the allowed commands, so it is refused and named in the reply.
        expect("cmd Bob /report Staff hacking", "[Bob] [Staff] You cannot use /report while frozen.");
        // /msg is allowed, so it raises no refusal.
        assertFalse(server.run("cmd Bob /msg Staff hi").stream().anyMatch(l -> l.contains("while frozen")));
    }

    @Test
    void reminderRepeats() {
        server.run("cmd Staff /freeze Bob");
        // After 200 ticks the reminder has come, naming who froze him.
        expect("wait 200", "[Bob] [Staff] You are frozen (by Staff). Do not log out.");
    }

    @Test
    void quitWhileFrozenRunsTheQuitCommandsAndTheFreezeStays() {
        server.run("cmd Staff /freeze Bob");
        // Quitting while frozen alerts staff and runs the quit commands from the console, here a
        // ban with its reason.
        expect("quit Bob", "[Staff] [Staff] Bob logged out while frozen (by Staff).",
                "[console] Banned Bob: Logged out while frozen");
        // Bob must be pardoned to get back in; he is told he is still frozen, and staff hear that
        // he is back.
        expect("pardon Bob\njoin Bob", "[Bob] [Staff] You are still frozen (by Staff). Do not log out.",
                "[Staff] [Staff] Bob is back and still frozen.");
    }

    @Test
    void freezeSurvivesRestart() {
        // Bob is pardoned before he rejoins, as in the quit test above.
        server.run("cmd Staff /freeze Bob", "restart", "join Staff");
        server.run("pardon Bob", "join Bob", "move Bob 5 64 5");
        // The move is undone, so the freeze outlived the restart; the next /freeze then releases
        // him.
        assertTrue(where("Bob").endsWith("world 0.5 64.0 0.5 (yaw 0.0, pitch 0.0)"));
        expect("cmd Staff /freeze Bob", FREED);
    }

    @Test
    void playerMenuButtons() {
        server.run("cmd Staff /staffmod", "click Staff 24", "click Staff 0");
        // In the menu the clicks above lead to, slot 10 freezes Bob.
        expect("click Staff 10", FROZEN);
        // Slot 12 releases a frozen player; on a player who is free, as in the next line, it
        // freezes him for a screenshare.
        expect("click Staff 12", FREED);
        expect("click Staff 12", "[Staff] [Staff] Bob is now frozen for a screenshare.");
    }
}
