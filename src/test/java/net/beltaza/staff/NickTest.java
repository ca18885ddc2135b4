/*
 * Drives /nick. A player with skstaff.nick sets and removes his own nickname, which is checked
 * against online names, allowed characters and a length of 16. Setting another player's nickname
 * needs more rights or the console. Nicknames are kept in staff-nicks.yml, restored on rejoin and
 * shown as display name, list name and in chat until the feature is switched off.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /nick for oneself and for another player, and the names the nick is shown under. */
class NickTest extends StandinCase {

    /**
     * Template for the info line, filled with the display name and then the tab-list name.
     */
    private static final String SHOWN = "[info Alice] op: false, health: 20.0, display name: %s, list name: %s";

    @Test
    void ownNickIsCheckedSetAndRemoved() {
        server.run("join Alice", "join Bob", "perm Alice skstaff.nick");
        // bob clashes with the online Bob even in another case, the hyphen is not allowed, and 17
        // characters exceed the limit of 16.
        expect("cmd Alice /nick bob\ncmd Alice /nick a-b\ncmd Alice /nick abcdefghijklmnopq",
                "[Alice] [Staff] bob is already taken.", "[Alice] [Staff] a-b is not an allowed nickname.",
                "[Alice] [Staff] A nickname may have at most 16 characters.");
        expect("cmd Alice /nick &cAli\ninfo Alice\nchat Alice hi", "[Alice] [Staff] Your nickname is now Ali.",
                SHOWN.formatted("Ali", "Ali"), "[Bob] <Ali> hi");
        // Alice's own nickname is stored without its &c colour code.
        assertTrue(server.file("plugins/SKStaff/data/staff-nicks.yml").contains("  nick: Ali\n"));
        expect("cmd Alice /nick off\ninfo Alice\ncmd Alice /nick off", "[Alice] [Staff] Your nickname was removed.",
                SHOWN.formatted("Alice", "Alice"), "[Alice] [Staff] You have no nickname.");
    }

    @Test
    void othersNickIsShownUntilSwitchedOff() throws Exception {
        server.run("join Alice", "join Mod", "op Mod");
        // Alice may not rename others, but the console may, and the target is told who set the
        // name.
        expect("cmd Alice /nick Alice Bee\nconsole nick Alice Ally\ninfo Alice",
                "[Alice] [Staff] You do not have permission to do that.",
                "[console] [Staff] The nickname of Alice is now Ally.", "[Alice] [Staff] Console set your nickname to Ally.",
                SHOWN.formatted("Ally", "Ally"));
        // Once vanished, Mod's tab-list entry shows a [V] prefix before his nickname.
        expect("cmd Mod /nick Alice &cAl\ncmd Mod /nick Moddy\ncmd Mod /vanish\ntablist Mod",
                "[tablist Mod] Mod SURVIVAL \"[V] Moddy\"",
                "[Alice] [Staff] Mod set your nickname to Al.", "[tablist Mod] Alice SURVIVAL \"Al\"");
        // The op-set nickname keeps its &c code in the file, while the shown names leave it out.
        assertTrue(server.file("plugins/SKStaff/data/staff-nicks.yml").contains("  nick: '&cAl'\n"));

        // The nickname is read back from the file when Alice rejoins.
        server.run("quit Alice", "join Alice");
        expect("info Alice", SHOWN.formatted("Al", "Al"));
        // Switching the feature off gives online players their real names back and refuses the
        // command.
        settings("console skstaff reload", "nick:\n  enabled: true", "nick:\n  enabled: false");
        expect("info Alice\ncmd Mod /nick X", SHOWN.formatted("Alice", "Alice"),
                "[Mod] [Staff] This feature is switched off.");
    }
}
