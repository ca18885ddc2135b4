/*
 * Exercises /clearchat: the permission refusal, the flood of blank lines for ordinary players, the
 * bypass permission that spares a player's chat, the closing message to whoever cleared it, and
 * the feature switch.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ClearChatCommandTest extends StandinCase {

    @Test
    void clearsEveryChatButTheBypassers() throws Exception {
        // Alice is op but has the bypass denied, so only Carol holds it; Bob has neither
        // permission.
        server.run("join Alice", "join Bob", "join Carol", "op Alice",
                "perm Carol skstaff.clearchat.bypass", "perm Alice skstaff.clearchat.bypass false");

        expect("cmd Bob /clearchat", "[Bob] [Staff] You do not have permission to do that.");

        // Bob: 100 blank lines, then who cleared it; Carol keeps her chat; Alice is told last.
        List<String> out = expect("cmd Alice /clearchat", "[Bob] [Staff] The chat was cleared by Alice.",
                "[Carol] [Staff] Alice cleared the chat - yours was kept.");
        // Both blank forms are counted, whether the empty line comes out with one trailing space
        // or with none.
        assertEquals(100, out.stream().filter(l -> l.equals("[Bob]  ") || l.equals("[Bob] ")).count());
        assertTrue(out.stream().noneMatch(l -> l.equals("[Carol]  ") || l.equals("[Carol] ")));
        // Takes the last staff line Alice got, so her confirmation must come after everything else
        // sent to her.
        assertEquals("[Alice] [Staff] The chat was cleared.",
                out.stream().filter(l -> l.startsWith("[Alice] [Staff]")).reduce((a, b) -> b).orElse(""));

        // With the feature switched off the command still answers, and Alice must get only the
        // switched-off notice.
        settings("reload", "clearchat:\n  enabled: true", "clearchat:\n  enabled: false");
        out = server.run("cmd Alice /clearchat");
        assertEquals(List.of("[Alice] [Staff] This feature is switched off."),
                out.stream().filter(l -> l.startsWith("[Alice]")).toList());
    }
}
