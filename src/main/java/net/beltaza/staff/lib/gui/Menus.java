/*
 * Closes open inventories across all online players by testing each top inventory's holder against
 * a caller's filter, without scheduling anything.
 */
package net.beltaza.staff.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/** Operations over the open menus of all players. */
public final class Menus {

    private Menus() {}

    /**
     * Closes the window of every online player whose open top inventory's holder (null if none)
     * passes the filter. Runs directly, so it also works while the plug-in is being disabled.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> filter) {
        // Iterates over a copy so that closing inventories cannot disturb the live player
        // collection; a failure for one player is logged and the remaining players are still
        // handled.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            try {
                InventoryView view = player.getOpenInventory();
                if (filter.test(view == null ? null : view.getTopInventory().getHolder())) player.closeInventory();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not close the menu of " + player.getName() + ": " + e);
            }
        }
    }
}
