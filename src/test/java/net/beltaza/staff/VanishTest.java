/*
 * Tests /vanish: hidden from non-staff but seen by staff, with flight, a tab tag, an action bar
 * when set and a "vanished" metadata flag, all removed on toggle off. The state survives rejoin
 * and restart without join or quit lines unless the feature is off. Vanished staff take only void
 * damage, pick nothing up, and open chests through a spectator switch that listeners can observe.
 */
package net.beltaza.staff;

import static org.bukkit.GameMode.SPECTATOR;
import static org.bukkit.GameMode.SURVIVAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.junit.jupiter.api.Test;

/** /vanish: hiding, flight, tab tag, action bar, metadata, persistence, protections, silent chests. */
class VanishTest extends StandinCase {

    /**
     * Also used for exact-list checks where this must be the only output.
     */
    private static final String ON = "[Alice] [Staff] You are now vanished.";

    @Test
    void vanishHidesTagsAndFliesUntilToggledOff() throws Exception {
        expect("join Alice\njoin Bob\njoin Carol\nop Alice\nop Carol\ncmd Bob /vanish",
                "[Bob] [Staff] You do not have permission to do that.");
        // The action bar text starts empty, so one is set here to watch it appear.
        settings("console skstaff reload", "actionbar: \"\"", "actionbar: \"&cVanished\"");
        expect("cmd Alice /vanish\nwait 10", ON);
        Player alice = server.player("Alice");
        assertFalse(server.player("Bob").canSee(alice));
        assertTrue(server.player("Carol").canSee(alice));
        assertTrue(alice.getAllowFlight() && alice.hasMetadata("vanished"));
        assertEquals("§7[V] §rAlice", alice.getPlayerListName());
        // The action bar is sent again over time, so it shows up during a later wait.
        expect("wait 40", "[Alice] actionbar: Vanished");

        expect("cmd Alice /vanish\nwait 10", "[Alice] [Staff] You are visible again.");
        assertTrue(server.player("Bob").canSee(alice));
        assertFalse(alice.getAllowFlight() || alice.hasMetadata("vanished"));
        assertEquals("Alice", alice.getPlayerListName());
        assertFalse(server.run("wait 40").toString().contains("actionbar"));
    }

    @Test
    void vanishOutlivesRejoinAndRestartWithoutJoinOrQuitLines() throws Exception {
        server.run("join Alice", "join Bob", "op Alice", "cmd Alice /vanish");
        // Rejoining while vanished yields only the vanish notice, so others see no quit or join
        // line.
        assertEquals(List.of(ON), server.run("quit Alice", "join Alice", "wait 5"));
        assertFalse(server.player("Bob").canSee(server.player("Alice")));
        server.run("restart", "join Alice", "join Dave", "wait 5");
        assertFalse(server.player("Dave").canSee(server.player("Alice")));
        assertTrue(server.player("Alice").hasMetadata("vanished"));

        // Switched off, the stored vanish is neither restored on join nor on a plug-in start.
        settings("restart", "vanish:\n  enabled: true", "vanish:\n  enabled: false");
        // The stored vanish is kept but applied neither on join nor on reload while the feature is
        // off.
        server.run("join Alice", "join Dave", "reload", "wait 5");
        Player alice = server.player("Alice");
        assertTrue(server.player("Dave").canSee(alice));
        assertFalse(alice.hasMetadata("vanished") || alice.getAllowFlight());
        expect("cmd Alice /vanish", "[Alice] [Staff] This feature is switched off.");
    }

    @Test
    void vanishedStaffTakesNoHarmAndOpensChestsSilently() {
        server.run("join Alice", "op Alice", "cmd Alice /vanish", "setblock 2 64 2 CHEST", "put 2 64 2 0 DIAMOND 3");
        List<GameMode> modes = new ArrayList<>();
        // Records every game mode change fired while the chest is used, registered under the
        // SKStaff plug-in.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(PlayerGameModeChangeEvent e) {
                modes.add(e.getNewGameMode());
            }
        }, server.getPluginManager().getPlugin("SKStaff"));

        // Fall damage and the pickup are blocked, but void damage still applies, so health drops
        // from 20 to 17.
        server.run("damage Alice FALL 4", "pickup Alice DIRT", "damage Alice VOID 3");
        assertEquals(17.0, server.player("Alice").getHealth());
        assertEquals(List.of("[inv Alice] (empty)"), server.run("inv Alice"));

        // The chest still opens and shows its contents to the vanished player.
        expect("interact Alice 2 64 2", "  [0] DIAMOND x3");
        server.run("close Alice");
        // Opening and closing caused two switches into spectator mode, each followed by a return
        // to survival.
        assertEquals(List.of(SPECTATOR, SURVIVAL, SPECTATOR, SURVIVAL), modes);
        assertEquals(SURVIVAL, server.player("Alice").getGameMode());

        // A game mode change drops the flight; vanish grants it again.
        server.run("gamemode Alice CREATIVE", "gamemode Alice SURVIVAL", "wait 3");
        // After a short wait, vanish has granted flight again.
        assertTrue(server.player("Alice").getAllowFlight());
    }
}
