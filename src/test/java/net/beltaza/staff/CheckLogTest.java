package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The address history and the check sheet, through the stand-in server. */
class CheckLogTest extends StandinCase {

    @BeforeEach
    void mod() {
        server.run("join Mod 203.0.113.1", "op Mod");
    }

    private String run(String... lines) {
        return String.join("\n", server.run(lines));
    }

    @Test
    void sheetShowsTheAccountsOfTheSameAddressAndTheBrand() {
        run("join Alice 203.0.113.5", "brand Alice fabric", "join Bob 203.0.113.5", "brand Bob vanilla");
        String alice = run("cmd Mod /staffmod check Alice");
        assertTrue(alice.contains("fabric") && alice.contains("Bob") && !alice.contains("vanilla"), alice);
        String bob = run("cmd Mod /staffmod check Bob");
        assertTrue(bob.contains("vanilla") && bob.contains("Alice") && !bob.contains("fabric"), bob);
    }

    @Test
    void ipAnswersForAPlayerWhoLeft() {
        run("join Alice 203.0.113.5", "quit Alice");
        String out = run("cmd Mod /ip Alice");
        assertTrue(out.contains("[Mod]") && out.contains("203.0.113.5"), out);
    }

    @Test
    void addressesAreSealedOnDiskAndReadBackAfterARestart() {
        run("join Alice 203.0.113.5", "quit Alice", "restart", "join Mod 203.0.113.1");
        assertNotNull(server.file("plugins/SKStaff/ip-key.txt"));
        String stored = server.file("plugins/SKStaff/data/staff-ips.yml");
        assertTrue(stored != null && stored.contains("~") && !stored.contains("203.0.113."), stored);
        String out = run("cmd Mod /ip Alice");
        assertTrue(out.contains("203.0.113.5"), out);
    }

    @Test
    void sheetIsRefusedWithoutPermission() {
        run("join Eve 203.0.113.9");
        List<String> out = server.run("cmd Eve /staffmod check Mod");
        assertTrue(String.join("\n", out).contains("permission"), out.toString());
        assertFalse(String.join("\n", out).contains(server.player("Mod").getUniqueId().toString()));
    }
}
