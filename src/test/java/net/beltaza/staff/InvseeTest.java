/*
 * Drives /invsee and /ecsee on an online player through scripted clicks and ticks. The viewer's
 * menu mirrors the target's inventory in fixed slots with a filler pane, and a refresh on a timer
 * repaints it. An edit in the menu is written back to the target a tick or two later. The tests
 * pin the order of those write-backs and refreshes, so that a refresh never paints a stale
 * snapshot over a newer edit.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** /invsee and /ecsee on an online player: the live view and edits written back. */
class InvseeTest extends StandinCase {

    /**
     * Menu slot 40 holds a filler pane that must survive clicks and refreshes.
     */
    private static final String PANE = "[40] GRAY_STAINED_GLASS_PANE \" \"";

    @Test
    void invseeMirrorsTheInventoryLiveAndWritesEditsBack() {
        expect("join Alice\njoin Bob\nop Alice\ngive Bob DIAMOND 5 9\ngive Bob DIRT 1 0\ngive Bob IRON_HELMET 1 39"
                + "\ncmd Alice /invsee Alice", "[Alice] [Staff] That is your own inventory.");
        // Storage slot 9 shows at menu slot 0, hotbar slot 0 at 27 and helmet slot 39 at 36.
        expect("cmd Alice /invsee Bob", "[Alice] menu \"Bob\" 54 slots",
                "  [0] DIAMOND x5", "  [27] DIRT", "  [36] IRON_HELMET", "  " + PANE);
        // The pane stays; the diamonds go from storage slot 9 to 10.
        server.run("click Alice 40", "click Alice 0", "click Alice 1", "wait 3");
        // Menu slot 1 maps back to storage slot 10, and the wait lets the write-back run.
        assertEquals(List.of("[inv Bob] [0] DIRT", "[inv Bob] [10] DIAMOND x5", "[inv Bob] [39] IRON_HELMET"),
                server.run("inv Bob"));

        // A give to Bob reaches the open view only through a refresh: storage slot 20 shows at
        // menu slot 11, as 20 - 9 = 11.
        expect("give Bob STONE 2 20\nwait 25\nview Alice", "[view Alice] [11] STONE x2", "[view Alice] " + PANE);
        // Bob leaving closes Alice's menu and tells her why.
        expect("quit Bob\nwait 25", "[Alice] menu closed \"Bob\"", "[Alice] [Staff] Bob left - the view was closed.");

        // A click as the refresh fires: the snapshot taken before its write-back is not painted.
        server.run("join Bob", "cmd Alice /invsee Bob", "wait 17", "click Alice 27", "click Alice 81", "wait 2",
                "click Alice 27", "click Alice 82", "wait 2");
        // Alice holds a single dirt: had the refresh repainted the stale snapshot, the second pair
        // of clicks would have moved a second dirt to her inventory.
        assertEquals(List.of("[inv Alice] [0] DIRT"), server.run("inv Alice"));
        // The diamonds stay in storage slot 10 through all of this.
        assertEquals("[inv Bob] [10] DIAMOND x5", server.run("inv Bob").get(0));
    }

    @Test
    void anEditOwedWhileAnEarlierOneLandsIsNotPaintedOver() {
        // The wait of 16 ticks puts the clicks below just before the refresh.
        server.run("join Alice", "join Bob", "op Alice", "cmd Alice /invsee Bob", "wait 16");
        // Two clicks a tick apart: the first write-back lands as the refresh fires, while the second is owed.
        InventoryView view = server.player("Alice").getOpenInventory();
        // The first click is raised directly as an event and leaves the menu contents as they are.
        server.getPluginManager().callEvent(new InventoryClickEvent(view, 0, ClickType.LEFT));
        // One tick later stone goes into menu slot 5 and a second click is raised, so that edit is
        // still owed while the first one lands.
        server.getScheduler().runTask(server.getPluginManager().getPlugin("SKStaff"), () -> {
            view.getTopInventory().setItem(5, new ItemStack(Material.STONE));
            server.getPluginManager().callEvent(new InventoryClickEvent(view, 5, ClickType.LEFT));
        });
        // Both the view and Bob keep the stone; menu slot 5 is storage slot 14.
        expect("wait 3\nview Alice\ninv Bob", "[view Alice] [5] STONE", "[inv Bob] [14] STONE");
    }

    @Test
    void ecseeEditsTheEnderChestOnlyWithTheEditPermission() {
        // Alice has diamonds to place, but with the edit permission denied she is told the view is
        // read-only.
        expect("join Alice\njoin Bob\nop Alice\ngive Alice DIAMOND 4 0\nperm Alice skstaff.invsee.edit false"
                + "\ncmd Alice /ecsee Bob", "[Alice] [Staff] You can only look, not change anything.",
                "[Alice] menu \"Bob\" 27 slots");
        // The clicks try to move Alice's diamonds into ender slot 5, yet Bob's ender chest stays
        // empty.
        server.run("click Alice 54", "click Alice 5", "wait 3", "close Alice");
        assertEquals(List.of("[inv Bob ender] (empty)"), server.run("inv Bob ender"));

        // Once the denial is unset, Alice's op status grants the permission and the same clicks
        // land.
        server.run("perm Alice skstaff.invsee.edit unset", "cmd Alice /ecsee Bob", "click Alice 54", "click Alice 5", "wait 3");
        assertEquals(List.of("[inv Bob ender] [5] DIAMOND x4"), server.run("inv Bob ender"));
    }
}
