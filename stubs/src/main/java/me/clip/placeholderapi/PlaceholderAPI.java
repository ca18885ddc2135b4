// Stand-in of PlaceholderAPI (the placeholder plug-in the host may run): only what the plug-in calls.
package me.clip.placeholderapi;

import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.clip.placeholderapi.expansion.Relational;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Replaces %identifier_params% through the registered expansions; unknown ones stay as they are. */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]*)%");
    private static final Pattern RELATIONAL = Pattern.compile("%rel_([^%_ ]+)_([^% ]*)%");

    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return replace(PLACEHOLDER, text, (e, params) -> e.onRequest(player, params));
    }

    public static String setRelationalPlaceholders(Player one, Player two, String text) {
        return replace(RELATIONAL, text, (e, params) -> e instanceof Relational r ? r.onPlaceholderRequest(one, two, params) : null);
    }

    private static String replace(Pattern pattern, String text, BiFunction<PlaceholderExpansion, String, String> lookup) {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        // Null text or a missing PlaceholderAPIPlugin instance gives the text back unchanged here,
        // whereas the public library looks expansions up through its running plugin.
        if (text == null || papi == null) return text;
        Matcher m = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = papi.expansion(m.group(1));
            String value = expansion == null ? null : lookup.apply(expansion, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }
}
