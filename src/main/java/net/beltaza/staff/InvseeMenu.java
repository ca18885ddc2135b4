package net.beltaza.staff;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.platform.Scheduler;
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
 * The /invsee and /ecsee view: a 54-slot chest laid out to match a player's real
 * inventory (27 storage rows, hotbar, four armour slots and the off-hand), or plain
 * 27 slots for an ender chest. Slots that aren't the target's are painted with a
 * configurable filler pane.
 */
final class InvseeMenu extends Menu {

    enum Kind { PLAYER, ENDER }

    private final StaffPlugin plugin;
    private final Player target;
    private final Kind kind;
    private final boolean edit;
    /** Menu slot → source slot (-1 = filler), fixed when the menu is built. */
    private final int[] map;

    private Scheduler.Task refresh;
    /** Write-backs owed: one per click, until it lands. */
    private final AtomicInteger pending = new AtomicInteger();

    InvseeMenu(Player viewer, StaffPlugin plugin, Player target, Kind kind, boolean edit) {
        super(viewer);
        this.plugin = plugin;
        this.target = target;
        this.kind = kind;
        this.edit = edit;
        // The map length sets the menu size: 54 slots give 6 rows and 27 give 3.
        this.map = kind == Kind.PLAYER ? playerMap() : enderMap();
    }

    // Fixed layout: main then hotbar map straight across, then head/chest/legs/boots
    // and the off-hand.
    static int[] playerMap() {
        int[] m = new int[54];
        Arrays.fill(m, -1);
        // Menu slots 0-26 show source slots 9-35, the main storage. For example, menu slot 0 shows
        // source slot 9.
        for (int i = 0; i < 27; i++) m[i] = 9 + i;
        // Menu slots 27-35 show the hotbar, source slots 0-8.
        for (int i = 0; i < 9; i++) m[27 + i] = i;
        // Armour is placed in reverse, helmet first, so source 39 down to 36 fills menu slots
        // 36-39. Slot 40 stays filler, slot 41 holds the off-hand (source 40), and slots 42-53 are
        // filler.
        m[36] = 39; // helmet
        m[37] = 38; // chestplate
        m[38] = 37; // leggings
        m[39] = 36; // boots
        m[41] = 40; // off-hand
        return m;
    }

    static int[] enderMap() {
        int[] m = new int[27];
        for (int i = 0; i < 27; i++) m[i] = i;
        return m;
    }

    Player target() {
        return target;
    }

    // ---- Layout ----

    @Override
    protected String title() {
        Settings cfg = plugin.settings();
        String pattern = kind == Kind.PLAYER ? cfg.invseeTitle : cfg.invseeEnderTitle;
        return Text.apply(pattern, Map.of("player", target.getName()));
    }

    @Override
    protected int rows() {
        return map.length / 9;
    }

    @Override
    protected boolean cancelByDefault() {
        // A read-only menu cancels every click. An editable one lets clicks through so that
        // onClick decides.
        return !edit;
    }

    @Override
    protected void draw() {
        Settings cfg = plugin.settings();
        ItemStack filler = new ItemStack(cfg.invseeFiller);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(Text.item(cfg.invseeFillerName));
            filler.setItemMeta(meta);
        }
        for (int slot = 0; slot < map.length; slot++) {
            if (map[slot] < 0) {
                // A filler configured as air leaves the filler slots empty.
                getInventory().setItem(slot, filler.getType().isAir() ? null : filler);
            }
        }
    }

    // ---- Life cycle ----

    @Override
    public void open() {
        super.open();
        if (!edit) plugin.tell(viewer, "invsee-read-only");
        // apply paints only while this menu is the viewer's open top inventory, so the first fetch
        // comes after opening.
        fetch();
        // Seconds are converted to ticks at 20 per second. For example, 2 s gives 40 ticks, used
        // as both the first delay and the period. The fetch above covers the time before the first
        // tick.
        long ticks = plugin.settings().invseeRefreshSeconds * 20L;
        refresh = Scheduler.timer(plugin, this::fetch, ticks, ticks);
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        // Without this, the timer would keep fetching for a menu that is no longer shown.
        stopRefresh();
    }

    private void stopRefresh() {
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
    }

    /** True while this menu is still what the viewer has open. */
    private boolean isOpen() {
        InventoryView view = viewer.isOnline() ? viewer.getOpenInventory() : null;
        // Holder identity tells this menu apart from other invsee menus and other views that share
        // the same title.
        return view != null && view.getTopInventory().getHolder() == this;
    }

    // ---- Live refresh ----

    private Inventory source() {
        return kind == Kind.PLAYER ? target.getInventory() : target.getEnderChest();
    }

    /** Pulls the target's contents on the target's own thread, then paints the menu. */
    private void fetch() {
        // The target's contents are read on the target's scheduler and painted on the viewer's,
        // which may be a different thread.
        Scheduler.atEntity(plugin, target, () -> {
            if (!target.isOnline()) {
                targetGone();
                return;
            }
            // A snapshot taken while a write-back is owed may be older than it, and the write-back
            // lowers pending before apply would check it, so it is never painted.
            if (pending.get() > 0) return;
            ItemStack[] snapshot = source().getContents();
            // A copy crosses threads — the live array must never be touched off-thread
            ItemStack[] copy = new ItemStack[snapshot.length];
            for (int i = 0; i < snapshot.length; i++) {
                copy[i] = snapshot[i] == null ? null : snapshot[i].clone();
            }
            Scheduler.atEntity(plugin, viewer, () -> apply(copy));
        });
    }

    private void apply(ItemStack[] contents) {
        // pending spans the time from a click until its write-back lands. Repainting during that
        // time would overwrite the viewer's edit with older contents. The count is atomic because
        // it is raised and lowered on different threads.
        if (!isOpen() || pending.get() > 0) return; // don't repaint over the edit we owe back
        Inventory inv = getInventory();
        for (int slot = 0; slot < map.length; slot++) {
            int source = map[slot];
            if (source < 0) continue;
            // If the source has fewer slots than the map expects, the extra menu slots are left
            // empty.
            inv.setItem(slot, source < contents.length ? contents[source] : null);
        }
    }

    private void targetGone() {
        // The name is captured here, on the target's thread, before switching to the viewer's
        // thread.
        String name = target.getName();
        Scheduler.atEntity(plugin, viewer, () -> {
            // The timer is cancelled on the viewer's thread, the same thread the close handler
            // uses.
            stopRefresh();
            if (isOpen()) {
                viewer.closeInventory();
                plugin.tell(viewer, "invsee-target-left", Map.of("player", name));
            }
        });
    }

    // ---- Editing ----

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!edit) return;
        int slot = event.getRawSlot();
        // Raw slots below map.length belong to the menu. Higher raw slots are in the viewer's own
        // inventory.
        boolean top = slot >= 0 && slot < map.length;

        // Filler belongs to the menu, not the target — it cannot be picked up or replaced
        if (top && map[slot] < 0) {
            event.setCancelled(true);
            return;
        }
        // Double-click collects stacks across the whole menu, and shift-click from the
        // viewer's own inventory moves stacks into it, so both could reach the filler
        if (event.getClick() == ClickType.DOUBLE_CLICK || (!top && event.getClick().isShiftClick())) {
            event.setCancelled(true);
            return;
        }
        // Clicks inside the viewer's own inventory leave the target unchanged.
        if (!top) return;
        // Raised before scheduling, so any refresh that arrives before the write-back is dropped.
        pending.incrementAndGet();
        // Deferred so that the menu already reflects this click when it is read.
        Scheduler.atEntity(plugin, viewer, this::writeBack);
    }

    /**
     * Writes the whole grid back onto the target. Runs as a scheduled task after the
     * click, so the menu already holds the result of the click.
     */
    private void writeBack() {
        if (!viewer.isOnline()) {
            pending.decrementAndGet();
            return;
        }
        Inventory top = getInventory();
        // 41 slots = 36 storage and hotbar + 4 armour + off-hand. Indices are source slot numbers,
        // and any index the map doesn't cover stays null.
        ItemStack[] stacks = new ItemStack[kind == Kind.PLAYER ? 41 : 27];
        for (int slot = 0; slot < map.length; slot++) {
            int source = map[slot];
            if (source < 0) continue;
            ItemStack item = top.getItem(slot);
            // Cloned so the target never shares ItemStack instances with the menu.
            stacks[source] = item == null ? null : item.clone();
        }
        Scheduler.atEntity(plugin, target, () -> {
            try {
                if (!target.isOnline()) {
                    targetGone();
                    return;
                }
                source().setContents(stacks);
            } finally {
                pending.decrementAndGet();
            }
        });
    }
}
