/*
 * Runs the plug-in's staff panel on the test server to check that a click in a read-only menu is
 * cancelled while the slot's configured action still runs. The slot to click is found by loading
 * the same menu-staff.yml the server wrote and asking MenuConfig where the vanish action is, so
 * the test follows whatever layout that file has.
 */
package net.beltaza.staff.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.logging.Logger;

import net.beltaza.staff.StandinCase;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Click routing through the plug-in's own staff panel on the stand-in server. */
class MenuListenerTest extends StandinCase {

    @Test
    void aReadOnlyMenuCancelsEveryClickAndStillRunsItsAction() throws Exception {
        // Alice is made operator and given one diamond in slot 0 before /staffmod opens the panel,
        // so a hotbar slot holds something that a click could pick up.
        server.run("join Alice", "op Alice", "give Alice DIAMOND 1 0", "cmd Alice /staffmod");
        YamlConfiguration file = new YamlConfiguration();
        file.loadFromString(server.file("plugins/SKStaff/menu-staff.yml"));
        MenuConfig panel = MenuConfig.load(file.getConfigurationSection("main"), "menu.layout", Logger.getAnonymousLogger());
        int vanish = panel.slotsOfAction("vanish").get(0);
        String item = slot(server.run("view Alice"), vanish);

        server.run("click Alice " + vanish);
        assertTrue(server.player("Alice").hasMetadata("vanished"), "the panel's action ran");
        // Comparing the material word of the slot text before and after the click shows that the
        // item stayed in the panel instead of moving to the cursor.
        assertEquals(item.split(" ")[1], slot(server.run("view Alice"), vanish).split(" ")[1], "not picked up");

        // A click in Alice's own inventory below the panel (hotbar slot 0) is cancelled as well.
        server.run("click Alice " + (panel.rows() * 9 + 27));
        assertTrue(server.run("inv Alice").contains("[inv Alice] [0] DIAMOND"));
    }

    /** The "[n] MATERIAL ..." part of the view line of that slot. */
    private static String slot(List<String> view, int slot) {
        // View lines look like "[view Alice] [n] ..."; the text from "[n]" on is kept, and a slot
        // with no line reads as "[n] (empty)", so an empty slot can still be compared by its
        // second word.
        return view.stream().filter(line -> line.contains("] [" + slot + "] ")).findFirst()
                .map(line -> line.substring(line.indexOf("] [") + 2)).orElse("[" + slot + "] (empty)");
    }
}
