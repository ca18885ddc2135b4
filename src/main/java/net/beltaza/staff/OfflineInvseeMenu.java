package net.beltaza.staff;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Offline inventory editor - laid out like InvseeMenu, but the items are a snapshot
 * loaded from the player's data, and changes are written back through the offline
 * session instead of a live inventory.
 */
final class OfflineInvseeMenu extends Menu {

    private final StaffPlugin plugin;
    private final InvseeMenu.Kind kind;
    private final View view;
    /** Slot number in the menu to slot number in the view, negative for filler slots. */
    private final int[] map;
    /**
     * The menu changed since the last save.
     */
    private boolean unsaved;
    /**
     * A snapshot is already scheduled, so several clicks before it runs cause one save.
     */
    private boolean pending;
    /**
     * Atomic so that flush, reachable from close and from outside, finishes the session only once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Everything belonging to one offline view: the player name, the decoded items, their
     * original NBT and the session used for saving (null if the view is read-only).
     */
    record View(String name, ItemStack[] items, Nbt.Compound[] original, OfflineInventories.Session session) {}

    OfflineInvseeMenu(Player viewer, StaffPlugin plugin, InvseeMenu.Kind kind, View view) {
        super(viewer);
        this.plugin = plugin;
        this.kind = kind;
        this.view = view;
        map = kind == InvseeMenu.Kind.ENDER ? InvseeMenu.enderMap() : InvseeMenu.playerMap();
    }

    private OfflineInventories.Session session() { return view == null ? null : view.session(); }

    @Override
    protected String title() {
        Settings s = plugin.settings();
        String name = view == null || view.name() == null ? "?" : view.name();
        return Text.apply(kind == InvseeMenu.Kind.ENDER ? s.invseeOfflineEnderTitle : s.invseeOfflineTitle,
                Map.of("player", name));
    }

    @Override
    protected int rows() { return map.length / 9; }

    /** Without a session the menu is read-only. */
    @Override
    protected boolean cancelByDefault() { return session() == null; }

    @Override
    protected void draw() {
        Settings s = plugin.settings();
        ItemStack filler = new ItemStack(s.invseeFiller);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.item(s.invseeFillerName));
            filler.setItemMeta(meta);
        }
        boolean readOnly = session() == null;
        ItemStack[] items = view == null ? null : view.items();
        Inventory inv = getInventory();
        for (int i = 0; i < map.length; i++) {
            int slot = map[i];
            if (slot < 0) {
                // Filler slot; an air filler leaves it empty.
                inv.setItem(i, filler.getType().isAir() ? null : filler);
                continue;
            }
            // Slots beyond the snapshot or empty in it stay empty. Items are cloned so edits in
            // the menu leave view.items() as it was, since contents() compares against it.
            ItemStack item = items == null || slot >= items.length || items[slot] == null
                    ? null : items[slot].clone();
            inv.setItem(i, readOnly ? Menu.displayOnly(item) : item);
        }
    }

    /** Whether the viewer is online and still has this menu open. */
    boolean isOpen() {
        InventoryView view = viewer.isOnline() ? viewer.getOpenInventory() : null;
        return view != null && view.getTopInventory().getHolder() == this;
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        OfflineInventories.Session s = session();
        if (s == null) return; // cancelled anyway, see cancelByDefault()

        int raw = e.getRawSlot();
        // Raw slots below map.length are in this menu; higher ones are the viewer's own inventory.
        boolean top = raw >= 0 && raw < map.length;
        if (top && map[raw] < 0) {
            e.setCancelled(true);
            return;
        }
        // Double clicks collect items across both inventories, and shift-clicks from below move
        // items into the menu. Neither is a click on a menu slot, so the menu would change without
        // being marked unsaved.
        if (e.getClick() == ClickType.DOUBLE_CLICK || (!top && e.getClick().isShiftClick())) {
            e.setCancelled(true);
            return;
        }
        // After the session has failed, no further edits are accepted.
        if (s.failed) {
            e.setCancelled(true);
            return;
        }
        // Clicks in the menu mark it dirty; the save runs once the click has gone through.
        if (top) {
            unsaved = true;
            if (!pending) {
                pending = true;
                spaeter(this::snapshot);
            }
        }
    }

    /** Saves the edited contents after a click, unless the menu was already flushed. */
    private void snapshot() {
        pending = false;
        if (closed.get() || !unsaved) return; // already flushed on close, or nothing to save
        save();
    }

    @Override
    protected void onClose(InventoryCloseEvent e) {
        flush();
    }

    /**
     * Writes pending changes and finishes the session. Runs only once; later calls do
     * nothing.
     */
    void flush() {
        OfflineInventories.Session s = session();
        // A read-only menu has no session and never finishes one.
        if (s == null || !closed.compareAndSet(false, true)) return;

        if (unsaved) save();
        plugin.offline().finish(s);
    }

    private void save() {
        OfflineInventories.Session s = session();
        // Cleared before converting, so a failed conversion is not retried by later snapshots; the
        // session is aborted instead.
        unsaved = false;
        Nbt.Compound[] itemNbt;
        try {
            itemNbt = contents();
        } catch (Exception e) {
            // Nothing is written when any item fails, so a partial inventory is never saved.
            plugin.offline().abort(s, "an item could not be converted: " + e);
            return;
        }
        plugin.offline().save(s, itemNbt);
    }

    /**
     * Translates the menu back into item NBT. Items that are unchanged keep their
     * original NBT instead of being serialized again.
     */
    private Nbt.Compound[] contents() throws Exception {
        Inventory inv = getInventory();
        ItemStack[] snapshot = view.items();
        Nbt.Compound[] original = view.original();
        // Indexed by view slot: 27 for the ender chest, 41 for the player. Slots left null are
        // empty.
        Nbt.Compound[] itemNbt = new Nbt.Compound[kind == InvseeMenu.Kind.ENDER ? 27 : 41];
        for (int i = 0; i < map.length; i++) {
            int idx = map[i];
            if (idx < 0) continue;
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue; // empty
            // Unchanged items keep their original NBT and need no serialization, so they are
            // written even where write() would throw without Paper. A slot beyond the snapshot, as
            // in draw(), was empty there.
            boolean untouched = idx < original.length && idx < snapshot.length && original[idx] != null
                    && snapshot[idx] != null && item.equals(snapshot[idx]);
            itemNbt[idx] = untouched ? (Nbt.Compound) Nbt.copy(original[idx]) : OfflineItems.write(item.clone());
        }
        return itemNbt;
    }
}
