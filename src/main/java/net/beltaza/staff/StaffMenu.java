/*
 * Builds the staff panel from the shared MenuConfig, which supplies the title, row count, slot
 * layout and the action bound to each slot. The draw method fills a placeholder map with the
 * viewer's own vanish, staff chat, command spy and sign spy states, the open report count and the
 * online count as seen by the viewer, then lets the config render the inventory from it. Clicks in
 * the top inventory map to an action name. Toggles pass the same feature-then-permission gate and
 * then redraw the panel. The reports and players actions open another menu through the viewer's
 * entity scheduler.
 */
package net.beltaza.staff;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.staff.lib.gui.Menu;
import net.beltaza.staff.lib.gui.MenuConfig;
import net.beltaza.staff.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * The staff control panel. Tool toggles refresh the panel in place so on/off lore flips right away.
 */
final class StaffMenu extends Menu {

    private final StaffPlugin plugin;
    private final MenuConfig config;

    StaffMenu(final Player viewer, final StaffPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        // Read once at construction, so an open panel keeps using the layout object it was built
        // with.
        this.config = plugin.staffMenu();
    }

    @Override
    protected String title() {
        return config.title();
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        final StaffStore store = plugin.store();
        final Map<String, String> vars = new HashMap<>();
        vars.put("vanish", plugin.statusWord(plugin.vanish().vanished(viewer)));
        vars.put("staffchat", plugin.statusWord(plugin.staffChat().on(viewer.getUniqueId())));
        vars.put("cmdspy", plugin.statusWord(plugin.commandSpy().on(viewer.getUniqueId())));
        vars.put("signspy", plugin.statusWord(plugin.signSpy().on(viewer.getUniqueId())));
        vars.put("open_reports", String.valueOf(store.openReports().size()));
        vars.put("online", String.valueOf(plugin.visibleOnline(viewer)));
        // These keys are the names the configured item text can refer to; for example,
        // open_reports becomes "3" when three reports are open.
        config.render(getInventory(), vars);
    }

    @Override
    protected void onClick(final InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored, and a slot without a bound action
        // stops at the next check.
        if (!clickedTopInventory(event)) return;
        final String action = config.actionAt(event.getSlot());
        if (action == null) return;

        final Settings settings = plugin.settings();
        switch (action) {
            // Each toggle checks the feature switch, then permission, then toggles.
            case "vanish" -> {
                if (allowed(settings.vanishEnabled, settings.permVanish)) {
                    // The vanish service is set directly rather than toggled, so the new state is
                    // the inverse of the current one.
                    plugin.vanish().set(viewer, !plugin.vanish().vanished(viewer));
                    refresh();
                }
            }
            case "staffchat" -> {
                if (allowed(settings.staffchatEnabled, settings.permStaffchat)) {
                    plugin.staffChat().toggle(viewer);
                    refresh();
                }
            }
            case "cmdspy" -> {
                if (allowed(settings.cmdspyEnabled, settings.permCmdspy)) {
                    plugin.commandSpy().toggle(viewer);
                    refresh();
                }
            }
            case "signspy" -> {
                if (allowed(settings.signspyEnabled, settings.permSignspy)) {
                    plugin.signSpy().toggle(viewer);
                    refresh();
                }
            }
            // Navigation leaves this panel; the sub-menu is opened through the scheduler.
            case "reports" -> {
                if (allowed(settings.reportsEnabled, settings.permReports))
                    Scheduler.atEntity(plugin, viewer, () -> new ReportsMenu(viewer, plugin, 0).open());
            }
            // Unlike reports, the players action opens with no feature switch or permission check
            // in this menu.
            case "players" ->
                    Scheduler.atEntity(plugin, viewer, () -> new PlayersMenu(viewer, plugin, 0).open());
            case "close" -> viewer.closeInventory();
        }
    }

    /** Gate shared by the menu actions: the feature-disabled line, then the permission line. */
    private boolean allowed(final boolean enabled, final String permission) {
        if (!enabled) {
            plugin.tell(viewer, "feature-disabled");
            plugin.cue(viewer, "deny");
            return false;
        }
        // A disabled feature sends its message and the deny cue here; any message or cue for a
        // missing permission is left to require.
        return plugin.require(viewer, permission);
    }
}
