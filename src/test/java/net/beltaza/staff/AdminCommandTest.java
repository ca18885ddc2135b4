package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AdminCommandTest extends StandinCase {

    @Test
    void reloadShowsChangedTextsAndNeedsThePermission() throws Exception {
        server.run("join Alice", "join Bob", "op Alice");

        settings("cmd Bob /skstaff reload", "vanish-on: \"You are now &cvanished&7.\"", "vanish-on: \"Gone from sight.\"");
        assertTrue(server.output().contains("[Bob] [Staff] You do not have permission to do that."));
        expect("cmd Alice /vanish", "[Alice] [Staff] You are now vanished.");
        server.run("cmd Alice /vanish");

        expect("cmd Alice /skstaff reload", "[Alice] [Staff] Settings and menus reloaded.");
        expect("cmd Alice /vanish", "[Alice] [Staff] Gone from sight.");
        expect("cmd Alice /skstaff", "[Alice] [Staff] SKStaff 1.0.0 - /skstaff reload");
    }
}
