// Stand-in of the Minecraft host: how the console shows what players get (own code).
package net.beltaza.standin;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** Formats output lines: colour codes stripped, one line per thing shown. */
public final class Out {
    private Out() {}

    /**
     * A null string gives an empty one here, whereas Bukkit's ChatColor.stripColor returns null
     * for null.
     */
    public static String strip(String s) { return s == null ? "" : ChatColor.stripColor(s); }

    /** The plain text of components, then each distinct click and hover action in braces. */
    public static String components(BaseComponent... components) {
        StringBuilder text = new StringBuilder();
        Set<String> actions = new LinkedHashSet<>();
        for (BaseComponent c : components) {
            if (c == null) continue;
            text.append(c.toPlainText());
            collect(c, actions);
        }
        return strip(text.toString()) + (actions.isEmpty() ? "" : " " + String.join(" ", actions));
    }

    private static void collect(BaseComponent c, Set<String> actions) {
        ClickEvent click = c.getClickEvent();
        if (click != null) {
            String kind = switch (click.getAction()) {
                case RUN_COMMAND -> "click";
                case SUGGEST_COMMAND -> "suggest";
                case OPEN_URL -> "url";
                default -> click.getAction().name().toLowerCase(Locale.ROOT);
            };
            actions.add("{" + kind + ": " + click.getValue() + "}");
        }
        HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            StringBuilder h = new StringBuilder();
            for (Content content : hover.getContents()) {
                if (content instanceof Text t) h.append(t.getValue() instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : String.valueOf(t.getValue()));
            }
            actions.add("{hover: " + strip(h.toString()).replace("\n", " / ") + "}");
        }
        if (c.getExtra() != null) for (BaseComponent extra : c.getExtra()) collect(extra, actions);
    }

    /** MATERIAL[ xN][ "name"][ {owner: X}][ | lore line]... */
    public static String item(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return sb.toString();
        if (!meta.getDisplayName().isEmpty()) sb.append(" \"").append(strip(meta.getDisplayName())).append('"');
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) sb.append(" {owner: ").append(skull.getOwningPlayer().getName()).append('}');
        if (meta.getLore() != null) for (String line : meta.getLore()) sb.append(" | ").append(strip(line));
        return sb.toString();
    }

    /** One line per filled slot. */
    public static void slots(StandinServer server, String prefix, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) server.print(prefix + "[" + i + "] " + item(item));
        }
    }
}
