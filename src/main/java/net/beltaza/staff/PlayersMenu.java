/*
 * Lists online players as skull items on the layout's 'p' slots, paged and sorted by name. It
 * leaves out the viewer and, unless the viewer has the vanish-see permission, vanished players.
 * draw rebuilds the list, clamps the page, fills each slot and records in shown which player UUID
 * sits in which slot. onClick reads shown to open that player's PlayerMenu. Page turns and back
 * open a new window through the scheduler rather than redrawing this one.
 */
package net.beltaza.staff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The player list: who is online, as heads on the 'p' slots, paged.
 * Clicking a head opens that player's own {@link PlayerMenu}.
 */
final class PlayersMenu extends Menu {

    private final StaffPlugin plugin;
    private final MenuConfig config;
    private final List<Integer> slots;

    private int page;
    /**
     * Maps each slot to the UUID of the head drawn there; it is cleared and rebuilt on each draw,
     * so empty slots never have an entry.
     */
    private final Map<Integer, UUID> shown = new HashMap<>();

    PlayersMenu(Player viewer, StaffPlugin plugin, int page) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.playersMenu();
        this.slots = config.layout().slotsOf('p');
        // A negative page becomes 0; the upper bound is clamped later against the current list.
        this.page = Math.max(0, page);
    }

    /**
     * Who to list: everyone online except the viewer, minus vanished players
     * unless the viewer may see them, sorted by name.
     */
    private List<Player> listed() {
        boolean seeThrough = plugin.has(viewer, plugin.settings().permVanishSee);
        List<Player> players = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(viewer.getUniqueId())) continue;
            if (!seeThrough && plugin.vanish().vanished(online)) continue;
            players.add(online);
        }
        players.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return players;
    }

    /**
     * At least 1, so a layout without 'p' slots does not divide by zero.
     */
    private int perPage() { return Math.max(1, slots.size()); }

    /**
     * Rounds up and never goes below one page: 10 players on 7 slots gives ceil(1.43) = 2, and 0
     * players still gives 1.
     */
    private int pages(int total) { return Math.max(1, (int) Math.ceil((double) total / perPage())); }

    /**
     * Clamps a page past the end: page 5 with 2 pages shows index 1.
     */
    private int shownPage(int total) { return Math.min(page, pages(total) - 1); }

    private Map<String, String> values(int total) {
        Map<String, String> values = new HashMap<>();
        values.put("online", String.valueOf(total));
        // A title built before draw shows the page that draw will show.
        values.put("page", String.valueOf(shownPage(total) + 1));
        values.put("max_page", String.valueOf(pages(total)));
        return values;
    }

    @Override protected String title() { return Text.apply(config.title(), values(listed().size())); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        shown.clear();
        List<Player> players = listed();
        int pages = pages(players.size());
        // The clamped page is stored, so clicks and page turns start from the page actually shown.
        page = shownPage(players.size());

        Map<String, String> values = values(players.size());
        config.render(getInventory(), values, 'p');
        config.paging(getInventory(), page, pages);

        ItemSpec template = config.item("player");
        // The first list index on this page: page 1 with 7 slots starts at 7.
        int base = page * perPage();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            int index = base + i;
            // A slot with no player left, or with no "player" item configured, is emptied and not
            // recorded in shown.
            if (template == null || index >= players.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            Player target = players.get(index);

            // The page values plus this player's own state.
            Map<String, String> cell = new HashMap<>(values);
            cell.put("name", target.getName());
            cell.putAll(plugin.playerState(target));

            ItemStack item = template.build(cell);
            if (item.getItemMeta() instanceof SkullMeta meta) {
                meta.setOwningPlayer(target);
                item.setItemMeta(meta);
            }
            getInventory().setItem(slot, item);
            shown.put(slot, target.getUniqueId());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent e) {
        if (!clickedTopInventory(e)) return;
        int slot = e.getSlot();

        // A head click takes priority over any action configured on the same slot.
        UUID id = shown.get(slot);
        if (id != null) {
            // The current page, so the player window can come back to it.
            int currentPage = page;
            Scheduler.atEntity(plugin, viewer, () -> new PlayerMenu(viewer, plugin, id, currentPage).open());
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;

        switch (action) {
            case "previous" -> turnTo(page - 1);
            case "next" -> turnTo(page + 1);
            case "back" -> Scheduler.atEntity(plugin, viewer, () -> new StaffMenu(viewer, plugin).open());
            case "close" -> viewer.closeInventory();
            default -> {}
        }
    }

    private void turnTo(int to) {
        // Clamped to the current list size. On the first or last page the request equals the
        // current page, so nothing reopens.
        int target = Math.max(0, Math.min(to, pages(listed().size()) - 1));
        if (target == page) return;
        Scheduler.atEntity(plugin, viewer, () -> new PlayersMenu(viewer, plugin, target).open());
    }
}
