/*
 * Checks the /staffmod check sheet: two accounts join from one address and each sends a different
 * client brand. Each sheet must list the other account but show only its own brand.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The check sheet, through the stand-in server. */
class CheckLogTest extends StandinCase {

    @BeforeEach
    void mod() {
        // Every test starts with an op, Mod, who can run the check command.
        server.run("join Mod 203.0.113.1", "op Mod");
    }

    private String run(String... lines) {
        return String.join("\n", server.run(lines));
    }

    @Test
    void sheetShowsTheAccountsOfTheSameAddressAndTheBrand() {
        run("join Alice 203.0.113.5", "brand Alice fabric", "join Bob 203.0.113.5", "brand Bob vanilla");
        String alice = run("cmd Mod /staffmod check Alice");
        // Bob's brand must not leak into Alice's sheet, and the same holds the other way round
        // below.
        assertTrue(alice.contains("fabric") && alice.contains("Bob") && !alice.contains("vanilla"), alice);
        String bob = run("cmd Mod /staffmod check Bob");
        assertTrue(bob.contains("vanilla") && bob.contains("Alice") && !bob.contains("fabric"), bob);
    }
}
