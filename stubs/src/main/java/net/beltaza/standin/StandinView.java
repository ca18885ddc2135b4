// Stand-in of the Minecraft host: what a player has open (own code).
package net.beltaza.standin;

import net.beltaza.standin.entity.CraftPlayer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A top inventory over the player's own. Raw slots: the top's first, then the player's 9-35, then
 * the hotbar 0-8. With nothing open (the crafting view): 0-4 crafting, 5-8 armour from the helmet,
 * 9-35, hotbar 36-44 and the off hand 45.
 */
public class StandinView implements InventoryView {
    private final CraftPlayer player;
    private final Inventory top;
    private final String title;
    final boolean crafting;

    public StandinView(CraftPlayer player, Inventory top, String title, boolean crafting) {
        this.player = player;
        this.top = top;
        this.title = title;
        this.crafting = crafting;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }
    public int countSlots() { return top.getSize() + (crafting ? 41 : 36); }
    public String getTitle() { return title; }

    public Inventory getInventory(int rawSlot) {
        // Any raw slot out of range gives null here; Bukkit's InventoryView gives null only for
        // -999 and -1 and throws IllegalArgumentException for other slots outside the view.
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : player.getInventory();
    }

    @Override
    public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        if (crafting) return raw <= 8 ? 44 - raw : raw <= 35 ? raw : raw <= 44 ? raw - 36 : 40;
        int j = raw - top.getSize();
        return j < 27 ? j + 9 : j - 27;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    public void setItem(int slot, ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null) inv.setItem(convertSlot(slot), item);
    }
}
