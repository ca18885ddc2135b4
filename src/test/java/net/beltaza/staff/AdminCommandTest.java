/*
 * Checks /skstaff as seen by players: a player without op is refused the reload, an op gets the
 * reload confirmation, and the bare command answers with the version and the usage line.
 */
package net.beltaza.staff;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends StandinCase {

    @Test
    void reloadAnswersAndNeedsThePermission() {
        expect("join Alice\njoin Bob\nop Alice\ncmd Bob /skstaff reload\ncmd Alice /skstaff reload\ncmd Alice /skstaff",
                "[Bob] [Staff] You do not have permission to do that.", "[Alice] [Staff] Settings and menus reloaded.",
                "[Alice] [Staff] SKStaff 1.0.0 - /skstaff reload");
    }
}
