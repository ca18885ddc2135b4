// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    ItemStack[] getContents();
    void setContents(ItemStack[] items) throws IllegalArgumentException;
    void clear();
    InventoryHolder getHolder();
}
