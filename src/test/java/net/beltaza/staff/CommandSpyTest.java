/*
 * Checks command spy: an op toggles it with /cmdspy, and from then on other players' commands show
 * up in the op's feed with a [CS] tag until it is toggled off again.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Command spy, driven through the stand-in server. Staff is op, Bob is a player. */
class CommandSpyTest extends StandinCase {

    @BeforeEach
    void staffAndBob() {
        server.run("join Staff", "op Staff", "join Bob");
    }

    @Test
    void feedShowsCommandsButNotIgnoredOnesAndKeepsTypedText() {
        expect("cmd Staff /cmdspy", "[Staff] [Staff] Command spy on.");
        // The braces reach the feed exactly as typed and are not filled in as a placeholder.
        expect("cmd Bob /msg Staff {player} hi", "[Staff] [CS] Bob: /msg Staff {player} hi");
        // /login must never reach the feed, so the password text may not appear in any line.
        assertFalse(server.run("cmd Bob /login secret").stream().anyMatch(l -> l.contains("secret")));
        // The spying op's own commands are not echoed back to him.
        assertFalse(server.run("cmd Staff /msg Bob hey").stream().anyMatch(l -> l.contains("[CS]")));
        expect("cmd Staff /cmdspy", "[Staff] [Staff] Command spy off.");
        assertFalse(server.run("cmd Bob /msg Staff hi").stream().anyMatch(l -> l.contains("[CS]")));
    }
}
