/*
 * Checks Text's placeholder filling and colour handling: apply fills both {key} and %key% forms
 * from a map in one pass, chat turns '&' codes into '§' codes, and strip removes both kinds.
 */
package net.beltaza.staff.lib.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void fillsBothPlaceholderFormsOnceAndKeepsUnknownOnes() {
        // The message value itself holds {player}, %player%, a dollar sign and a backslash, and
        // the expected text keeps them all as they are, so a substituted value is not scanned
        // again and not read as regex replacement syntax.
        Map<String, String> values = Map.of("player", "Bob", "message", "{player} costs $5 \\o/ %player%");
        assertEquals("[SC] Bob: {player} costs $5 \\o/ %player%",
                Text.apply("[SC] %player%: {message}", values));
        // Unknown ones survive for a later pass (and for PlaceholderAPI), a lone % too.
        assertEquals("100% {who} %skstaff_frozen% Bob", Text.apply("100% {who} %skstaff_frozen% {player}", values));
        assertEquals(List.of("Bob", ""), Text.apply(List.of("{player}", ""), values));
        // A null string gives an empty string, not null.
        assertEquals("", Text.apply((String) null, values));
    }

    @Test
    void translatesAndStripsColourCodes() {
        // Codes match regardless of case, so &L becomes §l, while a '&' followed by a space is
        // left as it is.
        assertEquals("§cRed §lbold§r & more", Text.chat("&cRed &Lbold&r & more"));
        assertEquals("Bob & Alice", Text.chat("Bob & Alice"));
        assertEquals("§aok", Text.chat(Text.chat("&aok")));
        assertEquals("Bob", Text.strip("&cBob"));
        // strip also removes a '§x' hex colour run, whose six digits are each preceded by '§'.
        assertEquals("Bob & Alice", Text.strip("§x§1§2§3§4§5§6Bob §r& Alice"));
    }
}
