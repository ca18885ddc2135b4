/*
 * Stateless string helpers for configured text. They fill placeholders, turn & codes into § codes,
 * strip codes, and send action-bar and clickable chat lines through the Spigot chat component API.
 */
package net.beltaza.staff.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Text helpers: placeholders, legacy colour codes and the few chat components the plug-in sends.
 */
public final class Text {

    /** The legacy colour and format codes, after '&' or '§'. */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";
    /** A code in either form; 'x' covers the §x§R§R§G§G§B§B hex form, whose digits are codes too. */
    private static final Pattern ANY_CODE = Pattern.compile("[§&][0-9a-fk-orxA-FK-ORX]");

    private Text() {}

    /**
     * Fills the {@code {key}} and {@code %key%} placeholders whose key is in values. Unknown
     * placeholders stay as they are, and inserted values are not scanned again. Null gives "".
     */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) return "";
        // With null or empty values the template is returned as it is, unfilled placeholders
        // included.
        if (values == null || values.isEmpty()) return template;
        StringBuilder out = new StringBuilder(template.length() + 16);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c == '{' || c == '%') {
                int end = template.indexOf(c == '{' ? '}' : '%', i + 1);
                // For '{' the key runs to the next '}', and for '%' to the next '%'. Without a
                // closing char, or with an unknown key, the opening char is kept as plain text.
                String value = end < 0 ? null : values.get(template.substring(i + 1, end));
                if (value != null) {
                    out.append(value);
                    // Jumping past the closing char means the inserted value is never scanned.
                    // With name=Bo, "50% off %name%" first tries the key " off ", keeps that %,
                    // then fills the second pair and gives "50% off Bo".
                    i = end + 1;
                    continue;
                }
            }
            // Not a known placeholder: keep the character and look again from the next one.
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** {@link #apply(String, Map)} on every line. Null gives an empty list. */
    public static List<String> apply(List<String> lines, Map<String, String> values) {
        List<String> out = new ArrayList<>();
        if (lines == null) return out;
        // A null line becomes an empty string, through the single-text apply.
        for (String line : lines) out.add(apply(line, values));
        return out;
    }

    /** Turns {@code &} colour codes into {@code §} codes. A text without codes comes back equal. */
    public static String chat(String text) {
        if (text == null) return "";
        if (text.indexOf('&') < 0) return text;
        char[] chars = text.toCharArray();
        // Stops one short of the end, so a trailing & is left alone. A matched code is lowercased,
        // so &A becomes §a.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes colour codes, both the {@code §} and the {@code &} form. Null gives "". */
    public static String strip(String text) {
        return text == null ? "" : ANY_CODE.matcher(text).replaceAll("");
    }

    /** A display name or lore line for an item: the colour codes translated. */
    public static String item(String text) {
        return chat(text);
    }

    /** Configured text as a {@code §} string for messages, kicks and ban reasons. */
    public static String toLegacy(String text) {
        return chat(text);
    }

    /** Shows the configured text, colour codes translated, in the player's action bar. */
    @SuppressWarnings("deprecation") // fromLegacyText: its successor is missing from older servers
    public static void actionBar(Player player, String raw) {
        // The raw text is translated here, unlike in sendClickable, which expects § text already.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(raw)));
    }

    /**
     * Sends a chat line that runs command when clicked. The hover text is shown only when hover is
     * not null. text and hover are {@code §} lines.
     */
    @SuppressWarnings("deprecation")
    public static void sendClickable(Player player, String text, String command, String hover) {
        TextComponent line = new TextComponent(TextComponent.fromLegacyText(text));
        // A missing leading slash is added, so spawn becomes /spawn.
        line.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                command.startsWith("/") ? command : "/" + command));
        if (hover != null) {
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(hover))));
        }
        player.spigot().sendMessage(line);
    }
}
