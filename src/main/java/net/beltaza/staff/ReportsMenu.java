/*
 * Shows the store's open reports a page at a time in the layout slots marked 'r', filling the
 * title and items from placeholder maps built per page and per report. Each draw rebuilds the
 * slot-to-report map that onClick reads, so a click acts on the report drawn in that slot. Clicks
 * on other slots go to the layout's configured actions. Turning the page opens a fresh menu
 * through the scheduler instead of redrawing this one.
 */
package net.beltaza.staff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.staff.lib.gui.ItemSpec;
import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.gui.MenuConfig;
import net.beltaza.staff.lib.platform.Scheduler;
import net.beltaza.staff.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The report inbox - a paged list of open reports.
 *
 * <p>Clicking a report teleports the viewer to whoever is reported; shift-clicking closes it.
 */
final class ReportsMenu extends Menu {

    private final StaffPlugin plugin;
    private final MenuConfig config;
    private final List<Integer> slots;

    private int page;
    /**
     * Slot number to report id, cleared and refilled on every draw.
     */
    private final Map<Integer, Integer> shown = new HashMap<>();

    ReportsMenu(Player viewer, StaffPlugin plugin, int page) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.reportsMenu();
        this.slots = config.layout().slotsOf('r');
        this.page = Math.max(0, page);
    }

    private int perPage() {
        // At least 1, so pages() never divides by zero when the layout has no 'r' slot.
        return Math.max(1, slots.size());
    }

    private int pages(int open) {
        // Rounds up and never returns below 1: 7 open reports with 5 slots give ceil(1.4) = 2
        // pages, and no open reports give 1.
        return Math.max(1, (int) Math.ceil((double) open / perPage()));
    }

    private Map<String, String> values(int open) {
        Map<String, String> values = new HashMap<>();
        values.put("open", String.valueOf(open));
        // Shown to players counting from 1, while the field counts from 0.
        values.put("page", String.valueOf(page + 1));
        values.put("max_page", String.valueOf(pages(open)));
        return values;
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), values(plugin.store().openReports().size()));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        shown.clear();
        List<StaffStore.Report> reports = plugin.store().openReports();
        int pages = pages(reports.size());
        // Reports may close between opening and drawing, so a page past the end falls back to the
        // last one: page 3 with now 2 pages becomes page 1.
        page = Math.min(page, pages - 1);

        Map<String, String> values = values(reports.size());
        config.render(getInventory(), values, 'r');
        config.paging(getInventory(), page, pages);

        ItemSpec spec = config.item("report");
        int start = page * perPage();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            int index = start + i;
            // Slots beyond the last report, or every report slot when no 'report' item is
            // configured, are emptied so items from an earlier draw do not linger.
            if (spec == null || index >= reports.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            StaffStore.Report report = reports.get(index);
            // A fresh copy per report, so one report's values never leak into the next; report
            // values overwrite page values with the same key.
            Map<String, String> perReport = new HashMap<>(values);
            perReport.putAll(plugin.reports().values(report));
            getInventory().setItem(slot, spec.build(perReport));
            shown.put(slot, report.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();
        Integer reportId = shown.get(slot);
        if (reportId != null) {
            StaffStore.Report report = plugin.store().report(reportId);
            // The report may have closed since this page was drawn, so the menu is redrawn rather
            // than acting on it.
            if (report == null || !report.open()) {
                refresh();
                return;
            }
            if (event.isShiftClick()) {
                plugin.reports().close(viewer, reportId);
                refresh();
                return;
            }
            Player target = Bukkit.getPlayer(report.target());
            if (target == null) {
                plugin.tell(viewer, "not-online", Map.of("player", report.targetName()));
                plugin.cue(viewer, "deny");
                return;
            }
            viewer.closeInventory();
            plugin.teleportTo(viewer, target);
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) {
            return;
        }
        switch (action) {
            case "previous" -> turnTo(page - 1);
            case "next" -> turnTo(page + 1);
            case "close" -> viewer.closeInventory();
            default -> {
                // Other actions do nothing in this menu.
            }
        }
    }

    private void turnTo(int target) {
        // Clamped to 0 through the last page, so -1 becomes 0; a turn that lands on the current
        // page does nothing.
        int clamped = Math.max(0, Math.min(target, pages(plugin.store().openReports().size()) - 1));
        if (clamped == page) {
            return;
        }
        // Opens a new menu at the clamped page, scheduled for the viewer's entity.
        Scheduler.atEntity(plugin, viewer, () -> new ReportsMenu(viewer, plugin, clamped).open());
    }
}
