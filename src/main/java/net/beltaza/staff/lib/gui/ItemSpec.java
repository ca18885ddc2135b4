/*
 * Holds one parsed menu item and turns it into an ItemStack on demand. Each build() makes a fresh
 * stack, so placeholder values can differ per call. The action string is read by other classes of
 * this package when a slot is clicked.
 */
package net.beltaza.staff.lib.gui;

import java.util.List;
import java.util.Map;

import net.beltaza.staff.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** One item of a menu file: material, amount, name, lore and the action of its slots. */
public final class ItemSpec {

    private final Material material;
    private final int amount;
    private final String name;
    private final List<String> lore;
    /** What a click on a slot of this item does; null for none. */
    final String action;

    ItemSpec(Material material, int amount, String name, List<String> lore, String action) {
        this.material = material;
        this.amount = amount;
        this.name = name;
        // List.copyOf throws on a null list or a null element, so every spec carries a non-null
        // lore list.
        this.lore = List.copyOf(lore);
        this.action = action;
    }

    /** A new item, its name and lore with the values filled in and colour codes translated. */
    public ItemStack build(Map<String, String> values) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        // Materials with no item meta, such as air, come back as a plain stack without name or
        // lore.
        if (meta != null) {
            if (name != null) meta.setDisplayName(Text.item(Text.apply(name, values)));
            if (!lore.isEmpty()) meta.setLore(Text.apply(lore, values).stream().map(Text::item).toList());
            item.setItemMeta(meta);
        }
        return item;
    }
}
