/*
 * Drives reports end to end through script lines sent to the server. It covers filing with
 * /report, the 60-second cooldown and argument checks, listing and closing with /reports, and the
 * 45-slot menu, where a click teleports and a shift-click closes. Each test starts from a fresh
 * server through StandinCase, so report ids always begin at #1.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /report, /reports list and close, and the reports menu. Alice and Bob are players, Mod and Mod2 staff. */
class ReportsTest extends StandinCase {

    @Test
    void fileListAndCloseReports() {
        server.run("join Alice", "join Bob", "join Mod", "op Mod", "join Mod2", "op Mod2");
        // The filer gets the thank-you and staff get the report line; the next assertion checks
        // that the filer is not also sent the staff copy.
        List<String> out = expect("cmd Alice /report Bob hacking",
                "[Alice] [Staff] Thank you - report #1 about Bob was sent to the staff.",
                "[Mod] [Staff] Report #1: Alice reported Bob (online): hacking");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("[Alice] [Staff] Report #1")));
        // The first report already started Alice's cooldown, so the second is refused on time,
        // while the self-report and the report without a reason are refused for their own causes.
        expect("cmd Alice /report Bob spam\ncmd Alice /report Alice x\ncmd Alice /report Bob",
                "[Alice] [Staff] Please wait 60s before your next report.",
                "[Alice] [Staff] You cannot report yourself.",
                "[Alice] [Staff] Usage: /report <player> <reason>");

        out = expect("cmd Mod /reports list\ncmd Alice /reports", "[Mod] [Staff] 1 open reports:",
                "[Alice] [Staff] You do not have permission to do that.");
        // The list line carries a day.month. hour:minute stamp, so it is matched by pattern
        // instead of exact text.
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[Mod] \\[Staff] #1 \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d Bob \\(online\\) by Alice: hacking")), out::toString);

        // Only one of the two close forms can succeed, and the other then finds no open #1; the
        // other online staff member is told who closed it, and the console afterwards sees an
        // empty list.
        expect("cmd Mod /reports close x\ncmd Mod /reports close #1\ncmd Mod /reports close 1\nconsole reports list",
                "[Mod] [Staff] x is not a number.",
                "[Mod] [Staff] Report #1 closed.",
                "[Mod2] [Staff] Mod closed report #1.",
                "[Mod] [Staff] There is no open report #1.",
                "[console] [Staff] There are no open reports.");
    }

    @Test
    void menuTeleportsClosesAndPages() throws Exception {
        // With the cooldown at zero, Alice can file many reports in a row below.
        settings("reload", "cooldown-seconds: 60", "cooldown-seconds: 0");
        server.run("join Alice", "join Bob", "join Mod", "op Mod", "tp Bob 20 64 20", "cmd Alice /report Bob x");
        // Forty-five slots make five rows, and the first report sits in slot 10.
        List<String> out = expect("cmd Mod /reports", "[Mod] menu \"Reports (1) 1/1\" 45 slots");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  [10] PAPER \"#1 Bob (online)\" | Reported by Alice | Reason: x")));
        // A plain click on the report teleports Mod to the reported player, here to Bob's position
        // set above.
        expect("click Mod 10\ninfo Mod", "[Mod] [Staff] Teleported to Bob.",
                "[info Mod] location: world 20.0 64.0 20.0 (yaw 0.0, pitch 0.0)");

        // Report #2 is filed and then Bob quits, so clicking report #1 can no longer teleport.
        server.run("cmd Alice /report Bob y", "quit Bob");
        expect("cmd Mod /reports\nclick Mod 10", "[Mod] [Staff] Bob is not online.");
        expect("click Mod 10 shift", "[Mod] [Staff] Report #1 closed.");
        assertFalse(server.run("view Mod").stream().anyMatch(l -> l.contains("#1 ")));

        server.run("join Bob");
        // With #2 still open, 21 more reports (#3 to #23) make 22 open, which needs two pages.
        for (int i = 0; i < 21; i++) server.run("cmd Alice /report Bob spam " + i);
        // Slot 44, the last slot, turns the page. Page 2 has a previous-page arrow in slot 36 and
        // starts with #23 in slot 10, so a page holds 21 reports (#2 to #22 on page 1).
        expect("close Mod\ncmd Mod /reports\nclick Mod 44", "[Mod] menu \"Reports (22) 2/2\" 45 slots",
                "  [36] ARROW \"Previous page\" | Page 2 of 2");
        assertTrue(server.run("view Mod").stream().anyMatch(l -> l.startsWith("[view Mod] [10] PAPER \"#23 Bob")));
    }
}
