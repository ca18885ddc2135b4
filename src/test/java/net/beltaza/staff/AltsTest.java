/*
 * Drives /alts and the banned-alt join warning by scripting joins, quits and bans, then searching
 * the joined output text. Alice and Bob join from one address, so each is listed under the other,
 * and only a banned account carries the banned marker. The join warning must first be switched on
 * in the settings.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** {@code /alts} and the banned-alt join warning, through the stand-in server. */
class AltsTest extends StandinCase {

    /**
     * Joins the output lines into one string so the asserts can scan it with contains and lines().
     */
    private String run(String... lines) {
        return String.join("\n", server.run(lines));
    }

    @Test
    void listsTheOtherAccountWithItsBan() {
        // Bob is banned after quitting, so only a lookup of Alice should show a banned entry; Eve
        // has no op and is used for the refusal.
        run("join Mod 203.0.113.1", "op Mod", "join Eve 203.0.113.9",
                "join Alice 203.0.113.5", "join Bob 203.0.113.5", "quit Bob", "ban Bob");
        String alice = run("cmd Mod /alts Alice");
        assertTrue(alice.lines().anyMatch(l -> l.contains("Bob") && l.contains("banned")), alice);
        String bob = run("cmd Mod /alts Bob");
        assertTrue(bob.lines().anyMatch(l -> l.contains("Alice") && !l.contains("banned")), bob);
        // Alice herself is not banned, so Bob's list must not show the bracketed marker at all.
        assertTrue(!bob.contains("[banned]"), bob);
        expect("cmd Mod /alts Nobody", "[Mod] [Staff] No player named Nobody is known.");
        String refused = run("cmd Eve /alts Alice");
        assertTrue(refused.contains("permission") && !refused.contains("Bob"), refused);
    }

    @Test
    void warnsStaffWhenAnAccountOfABannedOneJoins() throws Exception {
        // The warning is off in the settings text, so it is switched on before anyone joins.
        settings("reload", "notify-banned-on-join: false", "notify-banned-on-join: true");
        run("join Mod 203.0.113.1", "op Mod",
                "join Alice 203.0.113.5", "join Bob 203.0.113.5", "quit Alice", "quit Bob", "ban Bob");
        // Alice rejoining from Bob's address while Bob is banned must reach the op with both names
        // in one line.
        String join = run("join Alice 203.0.113.5");
        assertTrue(join.lines().anyMatch(l -> l.startsWith("[Mod]") && l.contains("Alice") && l.contains("Bob")), join);
    }
}
