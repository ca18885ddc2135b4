/*
 * Checks that message texts, sounds and status words are read from settings.yml on reload, and
 * that command spy, open reports and nicknames are kept across a restart. The settings helper
 * edits the file by exact text replacement, so each from-text must match the written file word for
 * word.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Texts, sounds and status words come from settings.yml; command spy, reports and nicks outlive a restart. */
class SettingsTest extends StandinCase {

    @Test
    void textsSoundsAndStatusWordsFollowTheSettings() throws Exception {
        server.run("join Mod", "op Mod", "join Alice", "join Bob");
        // An empty report-sent text suppresses the thank-you and an empty deny sound plays
        // nothing, while the other pairs change the prefix, the active status word and the
        // toggle-on sound.
        settings("console skstaff reload", "prefix: \"&8[&cStaff&8] &7\"", "prefix: \"&a[S] \"", "  active: \"&aON\"", "  active: \"yes\"",
                "deny: \"entity.villager.no\"", "deny: \"\"", "toggle-on: \"block.note_block.pling\"", "toggle-on: \"custom.on\"",
                "report-sent: \"Thank you - report &f#{id}&7 about &f{player}&7 was sent to the staff.\"", "report-sent: \"\"");
        // The second report is still refused with the cooldown text, so emptying one message
        // leaves the others in place.
        List<String> out = expect("cmd Mod /sc\ncmd Mod /staffmod\ncmd Alice /report Bob x\ncmd Alice /report Bob y",
                "[Mod] [S] Staff chat on - your messages go to the staff.", "[Mod] sound: custom.on",
                "  [12] WRITABLE_BOOK \"Staff chat: yes\" | Click to toggle", "[Mod] [S] Report #1: Alice reported Bob (online): x",
                "[Alice] [S] Please wait 60s before your next report.");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Alice] [S] Thank") || l.startsWith("[Alice] sound: entity.villager")));
    }

    @Test
    void commandSpyReportsAndNicksSurviveARestart() {
        // After the restart only Mod and Alice rejoin, and the next report gets #2, so the id
        // counter is kept along with the open report.
        server.run("join Mod", "op Mod", "join Alice", "join Bob", "cmd Mod /cmdspy",
                "cmd Alice /report Bob x", "console nick Alice Ali", "restart", "join Mod", "join Alice");
        expect("cmd Alice /msg Mod hi\ninfo Alice\ncmd Mod /reports list\ncmd Alice /report Mod y",
                "[Mod] [CS] Alice: /msg Mod hi",
                "[info Alice] op: false, health: 20.0, display name: Ali, list name: Ali", "[Mod] [Staff] 1 open reports:",
                "[Alice] [Staff] Thank you - report #2 about Mod was sent to the staff.");
    }
}
