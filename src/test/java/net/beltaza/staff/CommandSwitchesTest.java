/*
 * Checks the commands switches in settings.yml. A command switched off at startup is never
 * registered, answers like an unknown command, and only a restart can bring it back. A command
 * switched off by a reload is hidden under all its names and returns on the next reload. switches
 * writes the owner's file with nothing but a commands section.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandSwitchesTest extends StandinCase {

    /**
     * The server's reply to a command it does not know; a hidden or unregistered command must
     * produce exactly this.
     */
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    /** The owner's settings.yml holds only this; the rest comes from the bundled file. */
    private void switches(String yaml) throws Exception {
        // Each call overwrites the file, so switches from an earlier call are lost; this is why
        // the second test gets sc back by writing only nick.
        Files.writeString(root.resolve("plugins/SKStaff/settings.yml"), "commands:\n" + yaml);
    }

    private static boolean has(List<String> lines, String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void switchedOffAtStartIsNeverRegistered() throws Exception {
        // Both sudo and ss are off, while /freeze stays on to show that other commands are still
        // registered.
        switches("  sudo: false\n  ss: false\n");
        server.run("restart");
        List<String> log = server.output();
        assertTrue(has(log, "Not registering /sudo, /ss, /screenshare (switched off)"), String.join("\n", log));
        // The skip must be reported as a switch and not as a command absent from plugin.yml.
        assertFalse(has(log, "missing from plugin.yml"));

        server.run("join Alice", "op Alice");
        expect("cmd Alice /sudo Bob hi", "[Alice] " + UNKNOWN);
        expect("cmd Alice /screenshare Bob", "[Alice] " + UNKNOWN);
        assertTrue(has(server.run("cmd Alice /freeze"), "[Alice] [Staff] Usage: /freeze <player>"));

        // Switched on again: only a restart can bring it.
        switches("  sudo: true\n");
        // A reload can only warn here: /sudo was never registered, so it stays unknown until the
        // restart below.
        assertTrue(has(server.run("cmd Alice /skstaff reload"), "/sudo was switched on, but was not registered at startup"));
        expect("cmd Alice /sudo Bob hi", "[Alice] " + UNKNOWN);
        server.run("restart", "join Alice");
        assertTrue(has(server.run("cmd Alice /sudo"), "[Alice] [Staff] Usage: /sudo"));
    }

    @Test
    void reloadHidesAndBringsBackCommands() throws Exception {
        server.run("join Alice", "op Alice");
        assertTrue(has(server.run("cmd Alice /nick"), "[Alice] [Staff] Usage: /nick"));

        switches("  nick: false\n  sc: false\n");
        server.run("cmd Alice /skstaff reload");
        // Both the plain and the namespaced skstaff: forms must be hidden, and so must staffchat,
        // the other name of sc.
        for (String line : List.of("/nick", "/skstaff:nick", "/sc", "/staffchat", "/skstaff:staffchat")) {
            expect("cmd Alice " + line, "[Alice] " + UNKNOWN);
        }

        switches("  nick: true\n");
        server.run("cmd Alice /skstaff reload");
        assertTrue(has(server.run("cmd Alice /nick"), "[Alice] [Staff] Usage: /nick"));
        // sc is no longer listed in the rewritten file, so after the reload staff chat works
        // again.
        assertTrue(has(server.run("cmd Alice /staffchat"), "[Alice] [Staff] Staff chat on"));
    }
}
