/*
 * Scans the plugin's main sources for string literals passed to message-sending calls and checks
 * that each has non-blank text under messages in the settings.yml read from the built jar. For
 * each call match, args cuts out the argument list by counting parentheses while skipping string
 * literals. withoutMaps drops any Map.of(...) placeholder map, and LITERAL then picks the keys
 * from what is left. Sound names and trigger signals are skipped, and the found keys must number
 * over 100.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Every message key the code sends has a text in the settings.yml packed into the jar. */
class MessageKeysTest {

    /** The calls that take a message key, directly or handed through a helper. */
    private static final Pattern CALL = Pattern.compile(
            "\\b(tell|tellLater|line|rawLine|lines|notifyStaff|alertStaff|announce|trigger|finish|reply|tellFrozen)\\(");
    /**
     * A key is a double-quoted literal that starts with a lowercase letter and holds only
     * lowercase letters, digits and hyphens, so text with spaces or capitals is not taken.
     */
    private static final Pattern LITERAL = Pattern.compile("\"([a-z][a-z0-9-]*)\"");
    /** Stashes.trigger's signal names, which sit beside the key. */
    private static final Set<String> SIGNALS = Set.of("near", "open", "break");

    @Test
    void everySentKeyHasAText() throws IOException {
        YamlConfiguration bundled;
        // The jar path comes from the plugin.jar system property, so the check reads the
        // settings.yml packed into the build.
        try (JarFile jar = new JarFile(System.getProperty("plugin.jar"));
             Reader in = new InputStreamReader(jar.getInputStream(jar.getEntry("settings.yml")), StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(in);
        }
        // Sound names match the same literal pattern, so the keys of the sounds section are set
        // aside below.
        Set<String> sounds = bundled.getConfigurationSection("sounds").getKeys(false);

        // The main source directory is looked for one level up and in place, so the test finds it
        // from either working directory.
        Path dir = Stream.of("../src/main/java/net/beltaza/staff", "src/main/java/net/beltaza/staff")
                .map(Path::of).filter(Files::isDirectory).findFirst().orElseThrow();
        Set<String> found = new TreeSet<>();
        List<String> missing = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String src = Files.readString(file);
                Matcher call = CALL.matcher(src);
                while (call.find()) {
                    // Cutting out each call's arguments first means only literals inside a listed
                    // call are counted.
                    Matcher literal = LITERAL.matcher(withoutMaps(args(src, call.end())));
                    while (literal.find()) {
                        String key = literal.group(1);
                        if (sounds.contains(key) || SIGNALS.contains(key)) continue;
                        found.add(key);
                        // A message may be a list of lines, which are joined before the blank
                        // check; an absent key gives an empty string and so counts as missing.
                        String text = bundled.isList("messages." + key)
                                ? String.join("", bundled.getStringList("messages." + key))
                                : bundled.getString("messages." + key, "");
                        if (text.isBlank()) missing.add(file.getFileName() + ": " + key);
                    }
                }
            }
        }
        // The floor guards against the patterns silently matching nothing, which would let the
        // missing list pass empty.
        assertTrue(found.size() > 100, "too few keys found - is the source pattern still right? " + found);
        assertEquals(List.of(), missing);
    }

    /** The argument list of a call, from just after its '(' to the matching ')'. */
    private static String args(String src, int from) {
        // Depth starts at 1 because from is just past the opening parenthesis.
        int depth = 1;
        int i = from;
        while (i < src.length() && depth > 0) {
            char c = src.charAt(i);
            // Parentheses inside a string literal must not count, so the scan runs on to the
            // closing quote and steps over each backslash-escaped character.
            if (c == '"') {
                for (i++; src.charAt(i) != '"'; i++) {
                    if (src.charAt(i) == '\\') i++;
                }
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            i++;
        }
        // i ends one past the matching ')', so i - 1 drops it: for f(a, g(b)), started just after
        // f(, the result is a, g(b).
        return src.substring(from, i - 1);
    }

    /** The placeholder names inside {@code Map.of(...)} are not keys. */
    private static String withoutMaps(String args) {
        // The search starts over from the front each time, because the map just found has been cut
        // out of args.
        for (int at = args.indexOf("Map.of("); at >= 0; at = args.indexOf("Map.of(")) {
            String inner = args(args, at + 7);
            // Cuts from Map.of( through its closing parenthesis: 7 is the length of Map.of( and
            // the extra 1 is the ')'.
            args = args.substring(0, at) + args.substring(at + 7 + inner.length() + 1);
        }
        return args;
    }
}
