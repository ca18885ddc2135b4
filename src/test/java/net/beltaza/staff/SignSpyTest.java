/*
 * Checks that /signspy needs permission, and that while it is on it sends the staff member signs
 * written by others but not their own, with empty lines dropped. It also checks that the toggle
 * survives a restart until it is switched off.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** /signspy and the feed of signs written by others. */
class SignSpyTest extends StandinCase {

    @Test
    void signSpyReportsOtherPlayersSignsWhileOn() {
        expect("join Alice\njoin Bob\nop Alice\ncmd Bob /signspy", "[Bob] [Staff] You do not have permission to do that.");
        expect("cmd Alice /signspy", "[Alice] [Staff] Sign spy on.");
        expect("sign Bob 10 64 10 a||b|", "[Alice] [Sign] Bob @ world 10 64 10: a | b");
        assertFalse(server.run("sign Alice 11 64 11 mine|||").toString().contains("[Sign]"));

        server.run("restart", "join Alice", "join Bob");
        expect("sign Bob 12 64 12 again|||", "[Alice] [Sign] Bob @ world 12 64 12: again");
        expect("cmd Alice /signspy", "[Alice] [Staff] Sign spy off.");
        assertFalse(server.run("sign Bob 13 64 13 later|||").toString().contains("[Sign]"));
    }
}
