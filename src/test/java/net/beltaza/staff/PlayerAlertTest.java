/*
 * Drives /playeralert. Flagging a player alerts the other staff with his position and a clickable
 * spectate link. A cooldown holds the same staff member back, and a later flag replaces the
 * earlier one in the list. A flagged player's rejoin repeats the alert, and clearing the flag
 * stops it.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /playeralert: the alert, the list, clearing a flag, and the alert again when the flagged player rejoins. */
class PlayerAlertTest extends StandinCase {

    /**
     * Click and hover parts appended to each alert line; the click runs /spectate on the flagged
     * player.
     */
    private static final String CLICK = " {click: /spectate Bob} {hover: Click to run /spectate Bob}";

    @Test
    void alertListRejoinAndClear() {
        server.run("join Mod", "op Mod", "join Mod2", "op Mod2", "join Bob", "tp Bob 3 64 -7");
        List<String> out = expect("cmd Mod /playeralert Bob xray", "[Mod] [Staff] The staff was alerted about Bob.",
                "[Mod2] [Staff] [Alert] Mod flagged Bob at world 3 64 -7: xray" + CLICK);
        // The flagged player himself never sees the alert.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Bob]")));
        // Mod is held back by the 10 s cooldown, while Mod2 flags without a reason; the list then
        // holds only Mod2's flag, with 60 minutes left.
        expect("cmd Mod /playeralert Bob again\ncmd Mod2 /playeralert Bob\ncmd Mod /playeralert list",
                "[Mod] [Staff] Please wait 10s before the next alert.",
                "[Mod] [Staff] [Alert] Mod2 flagged Bob at world 3 64 -7: no reason given" + CLICK,
                "[Mod] [Staff] 1 flagged players:", "[Mod] [Staff] - Bob by Mod2, 60 min left: no reason given");

        // Rejoining while flagged repeats the alert with the flag's details.
        expect("quit Bob\njoin Bob",
                "[Mod] [Staff] [Alert] Bob joined, flagged by Mod2 (60 min left) at world 3 64 -7: no reason given" + CLICK);
        out = expect("cmd Mod /playeralert clear Bob\ncmd Mod /playeralert clear Bob\nquit Bob\njoin Bob\ncmd Mod /playeralert list",
                "[Mod] [Staff] The flag on Bob was cleared.", "[Mod] [Staff] Bob is not flagged.",
                "[Mod] [Staff] No player is flagged.");
        // After the clear, Bob's rejoin raises no alert.
        assertFalse(out.stream().anyMatch(l -> l.contains("joined, flagged")));
    }
}
