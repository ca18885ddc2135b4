package net.beltaza.staff;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Die konfigurierbare Schimpfwort-Liste und die Treffer-Prüfung dahinter.
 *
 * <p>Treffer werden am normalisierten Text gesucht, ersetzt aber wird im
 * Original.
 */
final class SignWords {

    /** Ein gemeldeter Treffer: welches Wort und wie die Zeile danach aussieht. */
    record Hit(String word, String cleaned) {}

    private final boolean enabled;
    private final boolean mask;
    private final char maskChar;
    private final boolean logToConsole;
    private final boolean notifyStaff;
    private final String bypassPermission;
    private final List<Pattern> patterns;

    SignWords(YamlConfiguration cfg) {
        this.enabled = cfg.getBoolean("sign-filter.enabled", false);
        // Any mode other than "block", in any case and including typos, means mask.
        this.mask = !"block".equalsIgnoreCase(cfg.getString("sign-filter.mode", "mask"));
        String c = cfg.getString("sign-filter.mask-character", "*");
        // Only the first character is used. A missing or empty value falls back to '*'.
        this.maskChar = (c == null || c.isEmpty()) ? '*' : c.charAt(0);
        this.logToConsole = cfg.getBoolean("sign-filter.log-to-console", true);
        this.notifyStaff = cfg.getBoolean("sign-filter.notify-staff", true);
        String bypass = cfg.getString("sign-filter.bypass-permission", "skstaff.signfilter.bypass");
        // Trimmed. An empty value disables the bypass, because SignFilter skips the check when it
        // is empty.
        this.bypassPermission = bypass == null ? "" : bypass.trim();

        boolean innen = cfg.getBoolean("sign-filter.match-inside-words", false);

        List<Pattern> liste = new ArrayList<>();
        for (String wort : cfg.getStringList("sign-filter.words")) {
            // Configured words are folded the same way as the checked lines, so "sp4m" and "spam"
            // give the same pattern. Blank entries are dropped.
            String norm = fold(wort).trim();
            if (norm.isEmpty()) continue;
            // Quoted so that regex metacharacters in a word match literally.
            String quotiert = Pattern.quote(norm);
            // Ohne Wortgrenze würde "ass" auch "Klasse" treffen.
            String muster = innen ? quotiert
                    : "(?<![\\p{L}\\p{N}])" + quotiert + "(?![\\p{L}\\p{N}])";
            // The lookarounds treat any Unicode letter or digit as part of a word. So "ass"
            // matches in "big ass!" but not in "klasse" or "ass2".
            liste.add(Pattern.compile(muster));
        }
        // Config order is kept, and it decides which word check reports first.
        this.patterns = List.copyOf(liste);
    }

    /** @return ob gefiltert werden soll - und es auch etwas zu filtern gibt. */
    boolean active() {
        return enabled && !patterns.isEmpty();
    }

    /** @return ob der Filter eingeschaltet ist, unabhängig von der Wortzahl. */
    boolean enabled() {
        return enabled;
    }

    /** @return die Zahl der geladenen Muster. */
    int size() {
        return patterns.size();
    }

    /** @return ob Treffer maskiert statt gesperrt werden. */
    boolean masks() {
        return mask;
    }

    boolean logs() {
        return logToConsole;
    }

    boolean notifiesStaff() {
        return notifyStaff;
    }

    String bypassPermission() {
        return bypassPermission;
    }

    /**
     * Prüft eine Zeile.
     *
     * @return den Treffer, oder {@code null}, wenn die Zeile sauber ist
     */
    Hit check(String zeile) {
        // An inactive filter or an empty line never produces a hit.
        if (!active() || zeile == null || zeile.isEmpty()) return null;

        String norm = fold(zeile);
        String gefunden = null;
        for (Pattern muster : patterns) {
            Matcher m = muster.matcher(norm);
            if (m.find()) {
                // The word is cut from the original line at the folded positions, so "SP4M" is
                // reported as typed, not as "spam".
                gefunden = zeile.substring(m.start(), m.end());
                break;
            }
        }
        if (gefunden == null) return null;

        // In block mode the line comes back unchanged.
        return new Hit(gefunden, mask ? maskiere(zeile, norm) : zeile);
    }

    /**
     * Ersetzt jeden Treffer-Buchstaben durch {@link #maskChar} - im Original,
     * nicht im normalisierten Text.
     */
    private String maskiere(String zeile, String norm) {
        // Every pattern and every occurrence is masked, not only the reported one. Overlapping
        // matches just mask the same characters again.
        StringBuilder sb = new StringBuilder(zeile);
        for (Pattern muster : patterns) {
            Matcher m = muster.matcher(norm);
            while (m.find()) {
                for (int i = m.start(); i < m.end(); i++) sb.setCharAt(i, maskChar);
            }
        }
        return sb.toString();
    }

    /**
     * Kleinschreibung plus Rückübersetzung typischer Ersatzzeichen:
     * "@", "$", "!" und "|" nur, wenn direkt dahinter ein Buchstabe oder eine
     * Ziffer steht; "0"/"1"/"3"/"4"/"5"/"7" nur mit einem Buchstaben
     * unmittelbar daneben. Deshalb bleiben "300" und "1.000 $" unverändert.
     */
    static String fold(String eingabe) {
        // Lowered character by character, so every character of the line keeps one position; the
        // whole string's lower case can be longer ("İ" gains a combining dot).
        String lower = eingabe.chars().map(Character::toLowerCase)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Line start and line end count as a space, so they are neither a letter nor a digit.
            char links = i > 0 ? lower.charAt(i - 1) : ' ';
            char rechts = i + 1 < lower.length() ? lower.charAt(i + 1) : ' ';
            // Neighbours are read from the unfolded text, so a digit whose only neighbour is
            // another digit stays: "h00" becomes "ho0".
            boolean anBuchstabe = Character.isLetter(links) || Character.isLetter(rechts);
            // These symbols look only to the right, and a digit counts there: "@dmin" becomes
            // "admin", while "5 $" stays.
            boolean vorBuchstabe = Character.isLetterOrDigit(rechts);
            char ersatz = switch (c) {
                case '@' -> vorBuchstabe ? 'a' : c;
                case '$' -> vorBuchstabe ? 's' : c;
                case '!', '|' -> vorBuchstabe ? 'i' : c;
                case '0' -> anBuchstabe ? 'o' : c;
                case '1' -> anBuchstabe ? 'i' : c;
                case '3' -> anBuchstabe ? 'e' : c;
                case '4' -> anBuchstabe ? 'a' : c;
                case '5' -> anBuchstabe ? 's' : c;
                case '7' -> anBuchstabe ? 't' : c;
                default -> c;
            };
            out.append(ersatz);
        }
        return out.toString();
    }
}
