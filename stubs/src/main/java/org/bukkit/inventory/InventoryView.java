// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory over their own. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    void setItem(int slot, ItemStack item);
    ItemStack getItem(int slot);
    ItemStack getCursor();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    int countSlots();
    String getTitle();
}
