/*
 * Base class of single-player chest menus that act as their inventory's holder. A subclass
 * supplies title, rows, drawing and click handling. open() builds a new inventory, draws it and
 * shows it, and refresh() redraws the same window. The owning plug-in is found from the subclass's
 * class, so listeners can tell their own menus apart and tasks are scheduled under that plug-in.
 */
package net.beltaza.staff.lib.gui;

import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one player. The menu is its inventory's holder; {@link MenuListener} hands it
 * the clicks and the close of its window.
 */
public abstract class Menu implements InventoryHolder {

    /** The player the menu is for. */
    protected final Player viewer;
    /** The plug-in whose jar holds the menu class. */
    private final Plugin owner;
    private Inventory inventory;

    /** Stores the viewer only; title and rows are read when the menu opens. */
    protected Menu(Player viewer) {
        this.viewer = viewer;
        // Resolved from the runtime subclass, so a menu class defined in another plug-in's jar is
        // owned by that plug-in.
        this.owner = JavaPlugin.getProvidingPlugin(getClass());
    }

    /** The raw title; colour codes are translated when the window is built. */
    protected abstract String title();

    /** The number of rows, 1 to 6. */
    protected abstract int rows();

    /** Fills {@link #getInventory()}; runs on open and on every refresh. */
    protected abstract void draw();

    /** Every click in the window, in the menu and in the viewer's own inventory below it. */
    protected abstract void onClick(InventoryClickEvent event);

    /** The window was closed. */
    protected void onClose(InventoryCloseEvent event) {}

    /** Whether every click is cancelled before {@link #onClick} sees it. */
    protected boolean cancelByDefault() {
        return true;
    }

    /** Builds the inventory, draws it and shows it to the viewer, all before returning. */
    public void open() {
        if (!viewer.isOnline()) return;
        // Each open builds a new inventory, so draw() always starts on an empty window.
        inventory = create();
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the menu again in the same window. */
    protected void refresh() {
        draw();
    }

    @Override
    public Inventory getInventory() {
        // Created lazily for calls made before open(), such as clickedTopInventory; open() later
        // replaces it.
        if (inventory == null) inventory = create();
        return inventory;
    }

    private Inventory create() {
        // Rows are clamped to 1 to 6: rows() of 0 gives 9 slots and 8 gives 54.
        return Bukkit.createInventory(this, Math.max(1, Math.min(6, rows())) * 9, Text.chat(title()));
    }

    /** Whether the click landed in the menu rather than in the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Raw slots below the top size belong to the menu; higher ones are the viewer's inventory,
        // and negative ones (outside the window) count as neither.
        return event.getRawSlot() >= 0 && event.getRawSlot() < getInventory().getSize();
    }

    /** Whether the menu belongs to that plug-in. */
    public boolean isOwnedBy(Plugin plugin) {
        // Compared by reference against the plug-in that owns the menu class.
        return owner == plugin;
    }

    /** Runs the task on the viewer's thread once the current click has been applied. */
    protected void spaeter(Runnable task) {
        // Scheduled under the owning plug-in on the viewer's scheduler through Scheduler.atEntity.
        Scheduler.atEntity(owner, viewer, task);
    }

    /** A copy of the item to show in a read-only menu; null stays null. */
    public static ItemStack displayOnly(ItemStack item) {
        // The clone means changes made to the shown item leave the original stack as it was.
        return item == null ? null : item.clone();
    }
}
