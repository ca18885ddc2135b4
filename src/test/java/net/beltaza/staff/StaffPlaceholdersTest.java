/*
 * Checks that the PlaceholderAPI hook is logged at start and that each %skstaff_...% value follows
 * state set by commands: vanish, staff chat, spies, open reports, freeze and nickname. It also
 * covers the relational vanish tag. Unknown names are left as written, and Mod's vanish still
 * reads true after he quits.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The PlaceholderAPI expansion %skstaff_...% and the relational vanish tag. Mod is op, Alice a player. */
class StaffPlaceholdersTest extends StandinCase {

    @Test
    void placeholdersReadTheStaffState() {
        assertTrue(server.output().contains("[log] [SKStaff] INFO PlaceholderAPI hooked: %skstaff_...% is available."));
        server.run("join Mod", "op Mod", "join Alice", "join Bob", "cmd Mod /vanish", "cmd Mod /sc", "cmd Mod /cmdspy",
                "cmd Alice /report Bob x", "cmd Mod /freeze Alice", "console nick Alice Ali");
        // Three players are online but Mod is vanished, so the count is 2; with no player given,
        // the vanished value is empty.
        expect("papi - %skstaff_online% %skstaff_reports_open% [%skstaff_vanished%]", "[papi] 2 1 []");
        expect("papi Mod %skstaff_vanished% %skstaff_staffchat% %skstaff_cmdspy% %skstaff_signspy% [%skstaff_vanish_tag%] %skstaff_foo%",
                "[papi] true true true false [[V] ] %skstaff_foo%");
        expect("papi Alice %skstaff_frozen% %skstaff_vanished% %skstaff_nick% [%skstaff_vanish_tag%]", "[papi] true false Ali []");
        expect("rel Alice Mod [%rel_skstaff_vanish_tag%]\nrel Mod Mod [%rel_skstaff_vanish_tag%]", "[papi] []", "[papi] [[V] ]");
        expect("quit Mod\npapi Mod %skstaff_vanished%", "[papi] true");
    }
}
