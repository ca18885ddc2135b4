/*
 * Tests /spectate. It vanishes the staff member, sets spectator mode and teleports to the target,
 * moves to a new target even in another world, and on stop restores the start location, game mode
 * and visibility. A quit, rejoin or plug-in reload while spectating must restore the same and
 * leave the spectate data file empty. With vanish off, other players' tab lists keep the old game
 * mode.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** /spectate: watching, switching, coming back - also after a quit or reload, seen by all again - and the tab mask. */
class SpectateTest extends StandinCase {

    /**
     * The join location every test expects back after spectating ends.
     */
    private static final String HOME = "location: world 0.5 64.0 0.5";

    /**
     * Joins the server's info lines for a player into one string for contains checks.
     */
    private String info(String name) {
        return server.run("info " + name).toString();
    }

    @Test
    void spectateFollowsSwitchesAndReturns() {
        expect("join Alice\njoin Bob\njoin Carol\nop Alice\ntp Bob 100 64 100\ntp Carol 0 64 200 world_nether"
                + "\ncmd Alice /spectate Nobody", "[Alice] [Staff] Nobody is not online.");
        // The wait lets the vanish, mode change and teleport take effect before the checks below.
        expect("cmd Alice /spectate Bob\nwait 10", "[Alice] [Staff] You are now vanished.",
                "[Alice] [Staff] You are now spectating Bob. Type /spectate to stop.");
        Player alice = server.player("Alice");
        assertEquals(GameMode.SPECTATOR, alice.getGameMode());
        assertTrue(info("Alice").contains("location: world 100.0 64.0 100.0"));
        assertFalse(server.player("Bob").canSee(alice));

        expect("cmd Alice /spectate Carol\nwait 10", "[Alice] [Staff] You are now spectating Carol. Type /spectate to stop.");
        assertTrue(info("Alice").contains("location: world_nether 0.0 64.0 200.0"));

        expect("cmd Alice /spectate\nwait 10", "[Alice] [Staff] You stopped spectating.");
        assertEquals(GameMode.SURVIVAL, alice.getGameMode());
        assertTrue(info("Alice").contains(HOME));
        assertTrue(server.player("Bob").canSee(alice) && server.player("Carol").canSee(alice));
    }

    @Test
    void returnPointOutlivesQuitAndRestart() {
        server.run("join Alice", "join Bob", "op Alice", "gamemode Alice CREATIVE", "tp Bob 100 64 100");
        // Quitting while spectating and rejoining must bring Alice back home in creative.
        server.run("cmd Alice /spectate Bob", "wait 10", "quit Alice", "join Alice", "wait 5");
        String back = info("Alice");
        // "metadata: -" shows no metadata is left on her.
        assertTrue(back.contains(HOME) && back.contains("gamemode: CREATIVE") && back.contains("metadata: -"), back);
        assertTrue(server.player("Bob").canSee(server.player("Alice")));

        // The same restore must happen when the plug-in is reloaded mid-spectate.
        server.run("cmd Alice /spectate Bob", "wait 10", "reload", "wait 5");
        back = info("Alice");
        assertTrue(back.contains(HOME) && back.contains("gamemode: CREATIVE") && back.contains("metadata: -"), back);
        assertTrue(server.player("Bob").canSee(server.player("Alice")));
        // Once everyone is restored, no return point is left stored.
        assertEquals("", server.file("plugins/SKStaff/data/staff-spectate.yml").trim());
    }

    @Test
    void withoutVanishOthersSeeTheOldGameModeInTheTabList() throws Exception {
        // The from-text includes the lock-camera line, so only the vanish key that follows it is
        // switched off.
        settings("console skstaff reload", "lock-camera: false\n  vanish: true", "lock-camera: false\n  vanish: false");
        server.run("join Alice", "join Bob", "op Alice", "gamemode Alice CREATIVE");
        assertFalse(server.run("cmd Alice /spectate Bob", "wait 10").toString().contains("vanished"));
        assertEquals(GameMode.SPECTATOR, server.player("Alice").getGameMode());
        // Bob still sees Alice as creative, while Alice's own list shows her as a spectator.
        expect("tablist Bob", "[tablist Bob] Alice CREATIVE");
        expect("tablist Alice", "[tablist Alice] Alice SPECTATOR");
        expect("cmd Alice /spectate\nwait 5\ntablist Alice", "[tablist Alice] Alice CREATIVE");
    }
}
