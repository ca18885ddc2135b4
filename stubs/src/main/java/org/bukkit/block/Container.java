// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {
    Inventory getInventory();
}
