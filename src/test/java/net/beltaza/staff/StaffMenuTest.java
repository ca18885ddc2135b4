/*
 * Drives /staffmod through menu clicks. The main menu toggles vanish, staff chat, command spy and
 * sign spy and redraws in place; slot 20 opens reports and slot 24 the players menu. From there a
 * click opens one player's window, whose slots freeze, unfreeze, open a 54-slot window and
 * teleport. Rights are checked per action: skstaff.gui opens the menus but not vanish, and
 * vanished staff are left out of counts and lists for Mod2.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /staffmod: the staff menu, the players menu and the window of one player. Mod is op. */
class StaffMenuTest extends StandinCase {

    @Test
    void staffMenuTogglesInPlace() {
        server.run("join Mod", "op Mod", "join Alice", "join Mod2", "perm Mod2 skstaff.gui");
        // Three players are online here: Mod, Alice and Mod2.
        expect("cmd Mod /staffmod", "  [10] ENDER_EYE \"Vanish: OFF\" | Click to toggle",
                "  [20] PAPER \"Reports\" | 0 open", "  [24] PLAYER_HEAD \"Players\" | 3 online");
        // The view after the four clicks shows every toggle on in the same menu, so no click
        // reopened it.
        expect("click Mod 10\nclick Mod 12\nclick Mod 14\nclick Mod 16\nview Mod",
                "[Mod] [Staff] You are now vanished.", "[Mod] [Staff] Command spy on.",
                "[view Mod] [10] ENDER_EYE \"Vanish: ON\" | Click to toggle",
                "[view Mod] [12] WRITABLE_BOOK \"Staff chat: ON\" | Click to toggle",
                "[view Mod] [14] COMMAND_BLOCK \"Command spy: ON\" | Click to toggle",
                "[view Mod] [16] OAK_SIGN \"Sign spy: ON\" | Click to toggle");
        // Slot 20 opens the reports menu, empty here.
        expect("click Mod 20", "[Mod] menu \"Reports (0) 1/1\" 45 slots");

        // Mod2 may open the menu, not vanish; the vanished Mod is not counted for him.
        expect("cmd Mod2 /staffmod\nclick Mod2 10\nview Mod2\ncmd Alice /staffmod",
                "  [24] PLAYER_HEAD \"Players\" | 2 online",
                "[Mod2] [Staff] You do not have permission to do that.",
                "[view Mod2] [10] ENDER_EYE \"Vanish: OFF\" | Click to toggle",
                "[Alice] [Staff] You do not have permission to do that.");
    }

    @Test
    void playersMenuAndPlayerWindowActOnAPlayer() {
        server.run("join Mod", "op Mod", "join Bob", "join Alice", "join Zed", "op Zed", "cmd Zed /vanish",
                "join Mod2", "perm Mod2 skstaff.gui", "tp Bob 9 64 9");
        // Mod's list leaves him out and sorts by name (Alice, Bob, Mod2, Zed), putting Zed in slot
        // 3; Mod2 sees three because vanished Zed is hidden from him.
        expect("cmd Mod /staffmod\nclick Mod 24", "[Mod] menu \"Players (4) 1/1\" 54 slots",
                "  [0] PLAYER_HEAD \"Alice\" {owner: Alice} | Frozen: free | Vanished: OFF | Click for actions",
                "  [3] PLAYER_HEAD \"Zed\" {owner: Zed} | Frozen: free | Vanished: ON | Click for actions");
        List<String> out = expect("cmd Mod2 /staffmod\nclick Mod2 24", "[Mod2] menu \"Players (3) 1/1\" 54 slots");
        assertFalse(out.stream().anyMatch(l -> l.contains("\"Zed\"")));

        expect("click Mod 0", "[Mod] menu \"Alice\" 27 slots",
                "  [4] PLAYER_HEAD \"Alice\" {owner: Alice} | Frozen: free | Vanished: OFF");
        expect("click Mod 10\nview Mod", "[Mod] [Staff] Alice is now frozen.",
                "[view Mod] [10] PACKED_ICE \"Freeze\" | Now: frozen | Click to freeze or unfreeze");
        expect("click Mod 12", "[Mod] [Staff] Alice is no longer frozen.");
        expect("click Mod 14", "[Mod] menu \"Alice\" 54 slots");
        // Slot 1 of the players menu is Bob, and slot 20 of his window teleports Mod to him.
        expect("close Mod\ncmd Mod /staffmod\nclick Mod 24\nclick Mod 1\nclick Mod 22\nclick Mod 1\nclick Mod 20\ninfo Mod",
                "[Mod] menu \"Bob\" 27 slots", "[Mod] [Staff] Teleported to Bob.",
                "[info Mod] location: world 9.0 64.0 9.0 (yaw 0.0, pitch 0.0)");

        // Alice quits while her window is open, so the menu closes and the late click reports that
        // she is offline.
        expect("cmd Mod /staffmod\nclick Mod 24\nclick Mod 0\nquit Alice\nclick Mod 10",
                "[Mod] menu closed \"Alice\"", "[Mod] [Staff] Alice is not online.");
    }
}
