/*
 * Reads one menu from a configuration section into a fixed grid of slot chars, plus items kept
 * both by name and by layout char, and logs every problem instead of throwing. After load, render
 * fills an inventory slot by slot from that grid, and paging then clears the previous and next
 * buttons at the ends. actionAt and slotsOfAction map a clicked slot back to its item's action.
 * Nothing changes after construction, so one instance can serve any number of open inventories.
 */
package net.beltaza.staff.lib.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.Inventory;

/**
 * A menu read from a menu file: title, a layout of up to six rows of nine chars, and items bound
 * to layout chars (see the format in the bundled menu files). Immutable.
 */
public final class MenuConfig {

    /** The layout: one char per slot, row by row. */
    public static final class Layout {

        /**
         * Always a multiple of nine long, from 9 to 54, with unset positions holding a space;
         * rows() depends on that.
         */
        private final char[] slots;

        private Layout(char[] slots) {
            this.slots = slots;
        }

        /** The slots marked with that char, in layout order. */
        public List<Integer> slotsOf(char c) {
            // The result is unmodifiable, unlike the list slotsOfAction returns.
            List<Integer> found = new ArrayList<>();
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] == c) found.add(slot);
            }
            return List.copyOf(found);
        }
    }

    private final String title;
    private final Layout layout;
    /** Layout char to the item bound to it. */
    private final Map<Character, ItemSpec> bound;
    /** Every item, by its name. */
    private final Map<String, ItemSpec> items;

    private MenuConfig(String title, Layout layout, Map<Character, ItemSpec> bound, Map<String, ItemSpec> items) {
        this.title = title;
        this.layout = layout;
        this.bound = bound;
        this.items = items;
    }

    /**
     * Reads the menu whose layout list sits at layoutPath (e.g. {@code menu.layout}); title and items
     * are its siblings ({@code menu.title}, {@code menu.items}). Problems are logged, never thrown; an
     * empty section gives an empty one-row menu.
     */
    public static MenuConfig load(ConfigurationSection section, String layoutPath, Logger log) {
        // For layoutPath menu.layout the dot is at 4 and base is menu., so title and items are
        // read at menu.title and menu.items; without a dot base stays empty and both are read at
        // the top of the section.
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        String where = section.getCurrentPath().isEmpty() ? layoutPath : section.getCurrentPath() + "." + layoutPath;

        List<String> rows = section.getStringList(layoutPath);
        if (rows.size() > 6) {
            log.warning(where + " has " + rows.size() + " rows - only the first 6 are used.");
            rows = rows.subList(0, 6);
        }
        // Zero rows still give one row of nine, so a menu with no layout becomes a single blank
        // row; three rows give 27 slots.
        char[] slots = new char[Math.max(1, rows.size()) * 9];
        // Short rows are padded with spaces, so an item whose key is a single space would also be
        // bound to every padded slot.
        Arrays.fill(slots, ' ');
        for (int row = 0; row < rows.size(); row++) {
            String line = rows.get(row);
            if (line.length() > 9) log.warning(where + " row " + (row + 1) + " is longer than 9 - the rest is cut.");
            // Row r, column c lands at slot r * 9 + c; for example, row 2, column 3 is slot 21.
            for (int col = 0; col < Math.min(9, line.length()); col++) slots[row * 9 + col] = line.charAt(col);
        }

        Map<Character, ItemSpec> bound = new HashMap<>();
        Map<String, ItemSpec> items = new HashMap<>();
        ConfigurationSection itemSection = section.getConfigurationSection(base + "items");
        if (itemSection != null) {
            for (String name : itemSection.getKeys(false)) {
                ConfigurationSection item = itemSection.getConfigurationSection(name);
                if (item == null) {
                    log.warning(where + ": item '" + name + "' is not a section - skipped.");
                    continue;
                }
                ItemSpec spec = item(item, where + ": item '" + name + "'", log);
                // Items without a key are still stored by name, so item(name) can reach items that
                // no layout slot shows.
                items.put(name, spec);
                String key = item.getString("key");
                if (key == null) continue;
                // A key must be exactly one char. When the char is already bound, Map.put returns
                // the earlier item and the item read later in the section's key order takes the
                // slot, while both stay in items by name.
                if (key.length() != 1) {
                    log.warning(where + ": item '" + name + "' has key '" + key + "' - a key is one char.");
                } else if (bound.put(key.charAt(0), spec) != null) {
                    log.warning(where + ": key '" + key + "' is bound twice - item '" + name + "' wins.");
                }
            }
        }
        return new MenuConfig(section.getString(base + "title", ""), new Layout(slots), bound, items);
    }

    private static ItemSpec item(ConfigurationSection item, String what, Logger log) {
        // An absent material falls back to STONE without a warning; only a name that matchMaterial
        // cannot resolve is logged.
        String materialName = item.getString("material", "STONE");
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            log.warning(what + " has the unknown material '" + materialName + "' - STONE is used.");
            material = Material.STONE;
        }
        String action = item.getString("action");
        // The amount is clamped to 1..64, so 0 becomes 1 and 100 becomes 64. A blank action
        // becomes null, so it never matches in slotsOfAction.
        return new ItemSpec(material, Math.max(1, Math.min(64, item.getInt("amount", 1))), item.getString("name"),
                item.getStringList("lore"), action == null || action.isBlank() ? null : action.trim());
    }

    /** The raw title, placeholders unfilled; "" if there is none. */
    public String title() {
        return title;
    }

    /** The number of layout rows, 1 to 6. */
    public int rows() {
        return layout.slots.length / 9;
    }

    public Layout layout() {
        return layout;
    }

    /**
     * Puts the bound item of every layout slot into the inventory, built with the values; slots with
     * no bound item are emptied, slots whose char is in skip are left to the menu.
     */
    public void render(Inventory inventory, Map<String, String> values, char... skip) {
        String skipped = new String(skip);
        // Stops at the smaller of the layout and the inventory, so a layout longer than the
        // inventory is cut short rather than failing.
        for (int slot = 0; slot < layout.slots.length && slot < inventory.getSize(); slot++) {
            char c = layout.slots[slot];
            // Skipped slots keep whatever the menu put there; every other slot is overwritten or
            // cleared on each call.
            if (skipped.indexOf(c) >= 0) continue;
            ItemSpec spec = bound.get(c);
            inventory.setItem(slot, spec == null ? null : spec.build(values));
        }
    }

    /** Empties the "previous" slots on the first page and the "next" slots on the last (page from 0). */
    public void paging(Inventory inventory, int page, int pages) {
        // Call this after render, since render puts the previous and next items back. With a
        // single page, or pages of 0, both sets are cleared.
        if (page <= 0) slotsOfAction("previous").forEach(slot -> inventory.setItem(slot, null));
        if (page >= pages - 1) slotsOfAction("next").forEach(slot -> inventory.setItem(slot, null));
    }

    /** The item of that name, or null. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** The action of the item bound to the slot's char, or null. */
    public String actionAt(int slot) {
        // Slots past the layout give null instead of an index error, including those of an
        // inventory larger than the layout.
        if (slot < 0 || slot >= layout.slots.length) return null;
        ItemSpec spec = bound.get(layout.slots[slot]);
        return spec == null ? null : spec.action;
    }

    /** The slots whose bound item has that action, in layout order. */
    public List<Integer> slotsOfAction(String action) {
        // Every slot goes through actionAt, and the list returned is a fresh, mutable one.
        List<Integer> found = new ArrayList<>();
        for (int slot = 0; slot < layout.slots.length; slot++) {
            if (action.equals(actionAt(slot))) found.add(slot);
        }
        return found;
    }
}
