/*
 * Checks /sudo: plain text is sent as chat from the target, a leading slash runs a command as the
 * target with the target's own rights, "*" applies to every online player except the sender, and
 * an unknown name is refused.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** /sudo on one player and on everyone else. */
class SudoTest extends StandinCase {

    @Test
    void sudoMakesOneOrEveryOtherPlayerChatOrRunACommand() {
        expect("join Alice\njoin Bob\njoin Carol\nop Alice\nconsole sudo Bob hello",
                "[console] [Staff] Made Bob run hello.", "[Carol] <Bob> hello");
        // A leading slash runs a command - as Bob, who may not use it.
        expect("cmd Alice /sudo Bob /signspy", "[Alice] [Staff] Made Bob run signspy.",
                "[Bob] [Staff] You do not have permission to do that.");
        assertFalse(expect("cmd Alice /sudo * hi", "[Alice] [Staff] Made 2 players run hi.",
                "[Alice] <Bob> hi", "[Alice] <Carol> hi").toString().contains("<Alice>"));
        expect("cmd Alice /sudo Nobody hi", "[Alice] [Staff] Nobody is not online.");
    }
}
