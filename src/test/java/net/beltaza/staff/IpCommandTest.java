/*
 * Checks /ip: an online player is answered with his current address, and once he has left and the
 * server restarted, the answer comes from the saved history with a last-seen time. A lowercase
 * name from the console still finds the entry, and an unknown name gets its own reply.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /ip on an online player, then from the address history once they left, also after a restart. */
class IpCommandTest extends StandinCase {

    @Test
    void addressOfAnOnlineAndALeftPlayer() {
        server.run("join Alice 10.0.0.5", "join Mod", "op Mod");
        expect("cmd Mod /ip Alice\ncmd Alice /ip Mod\ncmd Mod /ip Nobody",
                "[Mod] [Staff] Alice is online from 10.0.0.5.",
                "[Alice] [Staff] You do not have permission to do that.",
                "[Mod] [Staff] No address known for Nobody.");

        server.run("quit Alice", "restart");
        List<String> out = server.run("console ip alice");
        // The output must be exactly one line, and only the shape of the timestamp is matched,
        // since its value depends on the clock.
        assertTrue(out.size() == 1 && out.get(0).matches(
                "\\[console] \\[Staff] Alice was last seen from 10\\.0\\.0\\.5 on \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d\\."), out::toString);
        // Alice holds no staff rights, and her address must stay out of staff-ips.yml.
        assertFalse(server.file("plugins/SKStaff/data/staff-ips.yml").contains("10.0.0.5"));
    }
}
