/*
 * Gives each end-to-end test a fresh StandinServer in a new temporary folder, loaded with the
 * built plug-in jar and stopped after the test. It adds helpers to run script lines against it and
 * to edit settings.yml.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.beltaza.standin.StandinServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Base of the end-to-end tests that share it: the plug-in in a fresh stand-in server per test. */
public abstract class StandinCase {

    @TempDir
    Path root;
    protected StandinServer server;

    @BeforeEach
    void boot() throws Exception {
        // The jar path comes from the plugin.jar system property, which the test run must set.
        server = StandinServer.start(root, Path.of(System.getProperty("plugin.jar")));
    }

    @AfterEach
    void halt() {
        server.stop();
    }

    /** Runs the lines and fails unless their output holds every expected line. */
    List<String> expect(String lines, String... expected) {
        List<String> out = server.run(lines.split("\n"));
        // Each expected line must equal a whole output line, in any order; extra output is
        // allowed.
        for (String line : expected) assertTrue(out.contains(line), () -> line + " missing in:\n" + String.join("\n", out));
        return out;
    }

    /** Replaces text in plugins/SKStaff/settings.yml (from, to, ...) and runs then (reload or restart). */
    void settings(String then, String... pairs) throws Exception {
        Path file = root.resolve("plugins/SKStaff/settings.yml");
        String text = Files.readString(file);
        // Pairs are applied in order and each replaces every occurrence; a from-text missing from
        // the file fails the test at once.
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        Files.writeString(file, text);
        server.run(then);
    }
}
