/*
 * Shows one target player's window: a configured layout rendered with the target's placeholders,
 * skull items owned by the target, and buttons that freeze, open storage views, teleport or go
 * back to the list. The target is held by UUID and looked up on every draw and click. If that
 * player logged off, the window closes with a message instead of acting. The list page it came
 * from is kept, so "back" reopens that page. Window changes run through Scheduler.atEntity on the
 * viewer.
 */
package net.beltaza.staff;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.staff.lib.gui.ItemSpec;
import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.gui.MenuConfig;
import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The per-player window: the player's head and buttons that act on that
 * player.
 */
final class PlayerMenu extends Menu {

    private final StaffPlugin plugin;
    private final MenuConfig config;
    private final UUID target;
    private final int parentPage;
    private final String name;

    PlayerMenu(Player viewer, StaffPlugin plugin, UUID target, int parentPage) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.playerMenu();
        this.target = target;
        this.parentPage = parentPage;

        Player online = Bukkit.getPlayer(target);
        // The name is fixed when the window is built and used in the title and messages; it is "?"
        // if the target was already offline.
        this.name = online == null ? "?" : online.getName();
    }

    @Override protected String title() { return Text.apply(config.title(), Map.of("player", name)); }
    @Override protected int rows() { return config.rows(); }

    /**
     * A fresh lookup each time; null once the target is offline.
     */
    private Player target() { return Bukkit.getPlayer(target); }

    /** The subject's placeholders, for buttons labelled with their own state. */
    private Map<String, String> values(Player online) {
        Map<String, String> values = new HashMap<>();
        values.put("player", name);
        // The target's state entries are added after "player", so a state key with the same name
        // overrides it.
        values.putAll(plugin.playerState(online));
        return values;
    }

    @Override
    protected void draw() {
        Player online = target();
        if (online == null) {
            gone();
            return;
        }
        Map<String, String> values = values(online);
        // The layout is rendered first, and the head slots are then overwritten below.
        config.render(getInventory(), values);

        // The head is drawn here so the skull's owner can be set.
        ItemSpec head = config.item("head");
        if (head == null) return;
        for (int slot : config.slotsOfAction("head")) {
            // A new item is built per slot, so slots do not share one stack.
            ItemStack item = head.build(values);
            if (item.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(online);
                item.setItemMeta(meta);
            }
            getInventory().setItem(slot, item);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        if (!clickedTopInventory(e)) return;
        String action = config.actionAt(e.getSlot());
        if (action == null) return;

        // Handled before the online check, so staff can leave the window even after the target has
        // gone.
        if (action.equals("back")) {
            backToList();
            return;
        }

        Player online = target();
        if (online == null) {
            // Logged off while the window was open: say so rather than running
            // the action at somebody who is no longer there.
            gone();
            return;
        }

        Settings s = plugin.settings();
        switch (action) {
            case "freeze" -> {
                // Both buttons toggle. Any frozen player is unfrozen, whichever mode froze them;
                // otherwise the player is frozen with the screenshare flag false here and true
                // below. refresh redraws so labels show the new state.
                if (!allowed(s.freezeEnabled, s.permFreeze)) return;
                // Toggles: a frozen player is unfrozen.
                if (plugin.freeze().frozen(online)) {
                    plugin.freeze().unfreeze(viewer, online);
                } else {
                    plugin.freeze().freeze(viewer, online, false, "");
                }
                refresh();
            }
            case "screenshare" -> {
                // Screenshare needs both the freeze feature and the screenshare feature switched
                // on.
                if (!allowed(s.freezeEnabled && s.ssEnabled, s.permSs)) return;
                if (plugin.freeze().frozen(online)) {
                    plugin.freeze().unfreeze(viewer, online);
                } else {
                    plugin.freeze().freeze(viewer, online, true, "");
                }
                refresh();
            }
            case "invsee" -> openWindow(online, InvseeMenu.Kind.PLAYER);
            case "ecsee" -> openWindow(online, InvseeMenu.Kind.ENDER);
            case "teleport" -> {
                // Close the window before teleporting.
                viewer.closeInventory();
                plugin.teleportTo(viewer, online);
            }
            case "close" -> viewer.closeInventory();
            default -> {}
        }
    }

    /** Open a storage window on the viewer's own region thread. */
    private void openWindow(Player online, InvseeMenu.Kind kind) {
        Scheduler.atEntity(plugin, viewer, () -> plugin.openInvsee(viewer, online, kind));
    }

    /** Enabled, and allowed? Otherwise say which, and refuse. */
    private boolean allowed(boolean enabled, String permission) {
        // A disabled feature is reported and cued here. A missing permission is left to
        // plugin.require, whose result is returned.
        if (!enabled) {
            plugin.tell(viewer, "feature-disabled");
            plugin.cue(viewer, "deny");
            return false;
        }
        return plugin.require(viewer, permission);
    }

    private void backToList() {
        // Opens a new list window at parentPage; PlayersMenu clamps that page if the list has
        // shrunk.
        Scheduler.atEntity(plugin, viewer, () -> new PlayersMenu(viewer, plugin, parentPage).open());
    }

    /** Logged off under the window: close it and say so. */
    private void gone() {
        Scheduler.atEntity(plugin, viewer, () -> {
            InventoryView open = viewer.getOpenInventory();
            // Closes only if the viewer's open top inventory still belongs to this menu, so a
            // window the viewer has since moved to stays open. The message is sent either way.
            if (open != null && open.getTopInventory().getHolder() == this) {
                viewer.closeInventory();
            }
            plugin.tell(viewer, "not-online", Map.of("player", name));
        });
    }
}
