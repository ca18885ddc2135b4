// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: the top inventory over their own. */
public interface InventoryView {
    Inventory getTopInventory();
    HumanEntity getPlayer();
    ItemStack getItem(int slot);
    int convertSlot(int rawSlot);
}
