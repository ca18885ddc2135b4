/*
 * Routes inventory events to the Menu that holds the top inventory, but only for menus owned by
 * this listener's plug-in, so several plug-ins using this library each handle their own. Read-only
 * menus get their clicks cancelled and an optional click sound first, drags that reach a menu are
 * refused, and closes are forwarded. Sounds are registered per plug-in in one map shared by all
 * listeners.
 */
package net.beltaza.staff.lib.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.staff.lib.sound.Sounds;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Hands clicks, drags and closes of a plug-in's menus to the {@link Menu} that shows them. */
public final class MenuListener implements Listener {

    /** The sounds each plug-in's menus play; a plug-in without an entry is silent. */
    private static final Map<Plugin, Sounds> SOUNDS = new ConcurrentHashMap<>();

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Sets the sounds the plug-in's menus play: {@code click} on a filled slot of a read-only menu. */
    public static void useSounds(Plugin plugin, Sounds sounds) {
        SOUNDS.put(plugin, sounds);
    }

    /** A read-only menu cancels the click before the menu sees it; every click reaches onClick. */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        Menu menu = ours(top);
        if (menu == null) return;
        // The event is cancelled before menu.onClick runs, so the menu receives it already
        // cancelled.
        if (menu.cancelByDefault()) {
            event.setCancelled(true);
            ItemStack item = event.getCurrentItem();
            Sounds sounds = SOUNDS.get(plugin);
            // The sound plays only when sounds are set for this plug-in, the click hit the menu
            // itself, the slot held a non-air item and the clicker is a player.
            if (sounds != null && menu.clickedTopInventory(event)
                    && item != null && !item.getType().isAir() && event.getWhoClicked() instanceof Player player) {
                sounds.play(player, "click");
            }
        }
        menu.onClick(event);
    }

    /** Menus have no drag handling, so a drag that touches the menu is refused. */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (ours(top) == null) return;
        for (int slot : event.getRawSlots()) {
            // Raw slots below the top inventory's size belong to the menu. For a 27-slot menu, raw
            // slot 30 is in the player's own inventory, so a drag only there is allowed.
            if (slot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Menu menu = ours(event.getView().getTopInventory());
        if (menu != null) menu.onClose(event);
    }

    private Menu ours(Inventory top) {
        return top != null && top.getHolder() instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }
}
