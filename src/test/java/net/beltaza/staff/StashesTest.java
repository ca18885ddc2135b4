/*
 * Tests /spawnstash: permission and usage, placing a stash near the staff member, and alerts when
 * a non-staff player comes near, opens its chest or breaks into it. It also covers the list with
 * who found the stash, teleport by id, and removal after a restart, which restores the blocks.
 * Coordinates are read back from the placement message.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /spawnstash place, list, tp and remove, and the alerts when Alice (no staff) finds the stash. */
class StashesTest extends StandinCase {

    @Test
    void placeFindListTeleportAndRemove() {
        server.run("join Mod", "op Mod", "join Alice");
        expect("cmd Alice /spawnstash\nconsole spawnstash", "[Alice] [Staff] You do not have permission to do that.",
                "[console] [Staff] Usage: /spawnstash [stash|base] [player], /spawnstash list, /spawnstash tp <id> or /spawnstash remove <id|all>");
        String placed = server.run("cmd Mod /spawnstash stash").get(1);
        assertTrue(placed.startsWith("[Mod] [Staff] Placed stash #1 near Mod at world "), placed);
        // The prefix "[Mod] [Staff] Placed stash #1 near Mod at world " is 48 characters, and
        // dropping the final period leaves "x y z".
        String[] xyz = placed.substring(48, placed.length() - 1).split(" ");
        int x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]), z = Integer.parseInt(xyz[2]);
        String at = " stash #1 at world " + x + " " + y + " " + z + ". {click: /spawnstash tp 1} {hover: Click to run /spawnstash tp 1}";
        // The chest sits one block lower in x and z than the reported point, at the same height.
        String chest = (x - 1) + " " + y + " " + (z - 1);
        assertTrue(server.run("block " + chest).get(0).startsWith("[block " + chest + "] minecraft:chest"));

        // Each of the three actions raises its own alert, which names the stash and carries a
        // click that runs the teleport.
        expect("tp Alice " + x + " " + y + " " + z + "\ninteract Alice " + chest + "\nbreak Alice " + x + " " + (y + 2) + " " + z,
                "[Mod] [Staff] Alice is 1 blocks from" + at, "[Mod] [Staff] Alice opened" + at, "[Mod] [Staff] Alice broke into" + at);
        // Further moves by Alice after finding it, and any move by staff, raise no alert.
        List<String> out = server.run("tp Alice " + x + " " + (y + 1) + " " + z, "tp Mod " + x + " " + y + " " + z);
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Mod] [Staff]")), out::toString);
        out = server.run("cmd Mod /spawnstash list");
        assertTrue(out.get(1).startsWith("[Mod] [Staff] #1 stash near Mod at world " + x + " " + y + " " + z + ", ")
                && out.get(1).endsWith(", by Mod, found by: Alice"), out::toString);

        // Teleport lands at the block centre, x+0.5 and z+0.5; an unknown id is refused.
        expect("cmd Mod /spawnstash tp 9\ncmd Mod /spawnstash tp 1\ninfo Mod", "[Mod] [Staff] There is no stash #9.",
                "[info Mod] location: world " + (x + 0.5) + " " + y + ".0 " + (z + 0.5) + " (yaw 0.0, pitch 0.0)");
        server.run("restart", "join Mod");
        // Removal after the restart reports 18 restored blocks, and the chest spot goes back to
        // stone or deepslate.
        expect("cmd Mod /spawnstash remove 1\ncmd Mod /spawnstash list", "[Mod] [Staff] Stash #1 removed.",
                "[log] [SKStaff] INFO Stash #1 removed, 18 blocks restored.", "[Mod] [Staff] There are no stashes.");
        assertTrue(server.run("block " + chest).get(0).matches("\\[block " + chest + "] minecraft:(deepslate|stone)"));
    }
}
