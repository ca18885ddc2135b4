/*
 * Checks that a menu read from YAML places its items by the layout grid, leaves the slots of a
 * skipped layout character alone, shows or hides the paging buttons, and maps slots back to action
 * names. The first test passes MENU through YamlConfiguration into MenuConfig.load, using a logger
 * that collects warnings. It then renders into an Inventory proxy backed by a plain array, so
 * every slot can be checked directly, and paging then acts on that already rendered inventory. The
 * second test checks the result for a section with nothing in it.
 */
package net.beltaza.staff.lib.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuConfigTest {

    /**
     * The layout has two rows of nine slots, and slot numbers are row*9+column: '#' is at 0 and 3,
     * 'r' at 1, 2 and 4, '<' at 9, 'x' at 12 and '>' at 15. The first row is shorter than nine
     * characters, and the spaces in the second row are empty slots. The next button names a
     * material that does not exist, so the test expects a warning naming it and STONE at slot 15.
     */
    private static final String MENU = """
            menu:
              title: "&8Reports ({open})"
              layout:
                - "#rr#r"
                - "<  x  >"
              items:
                border: {key: '#', material: GRAY_STAINED_GLASS_PANE, name: "&7{open} open"}
                report: {material: PAPER, name: "#{id}"}
                previous: {key: '<', material: ARROW, action: previous}
                next: {key: '>', material: NO_SUCH_THING, action: next}
                close: {key: 'x', material: BARRIER, action: close, lore: ["{open}"]}
            """;

    @Test
    void layoutOrderRenderSkipPagingAndActions() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(MENU);
        // The logger's records go into warnings instead of the console, so the test can look for
        // the unknown-material message; turning off parent handlers keeps them out of the global
        // output.
        List<String> warnings = new ArrayList<>();
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        MenuConfig menu = MenuConfig.load(yaml, "menu.layout", log);

        assertEquals(List.of(1, 2, 4), menu.layout().slotsOf('r'));
        assertTrue(warnings.stream().anyMatch(w -> w.contains("NO_SUCH_THING")), warnings.toString());

        // The 18 slots match the two layout rows. Slot 1 is an 'r' slot holding a foreign item,
        // and slot 10 is a space in the second row holding dirt, so render has to keep the first
        // and clear the second.
        ItemStack[] slots = new ItemStack[18];
        ItemStack mine = new ItemStack(Material.DIAMOND);
        slots[1] = mine;
        slots[10] = new ItemStack(Material.DIRT);
        Inventory inventory = inventory(slots);
        // Passing 'r' as the skipped character leaves slots 1, 2 and 4 untouched, {open} becomes 3
        // in names and lore, and '&7' turns into '§7'.
        menu.render(inventory, Map.of("open", "3"), 'r');
        assertSame(mine, slots[1], "skipped slots are the menu's");
        assertNull(slots[10], "an empty layout slot is cleared");
        assertEquals("§73 open", slots[0].getItemMeta().getDisplayName());
        // Slots 0 and 3 both show the border item, so one shared ItemStack would let a change to
        // one slot show up in the other.
        assertNotSame(slots[0], slots[3], "each slot its own item");
        assertEquals(List.of("3"), slots[12].getItemMeta().getLore());
        assertEquals(Material.STONE, slots[15].getType());

        // On page 0 of 2 the previous button at slot 9 goes and next stays; on page 1 of 2 the
        // next button at slot 15 goes.
        menu.paging(inventory, 0, 2);
        assertNull(slots[9], "no previous page");
        assertEquals(Material.STONE, slots[15].getType());
        menu.paging(inventory, 1, 2);
        assertNull(slots[15], "no next page");

        assertEquals("close", menu.actionAt(12));
        assertNull(menu.actionAt(0));
        // Slot 40 lies outside the 18-slot menu and gives null rather than an exception.
        assertNull(menu.actionAt(40));
        assertEquals(List.of(15), menu.slotsOfAction("next"));
        // The report section has no key, yet it can still be fetched by its section name and built
        // with its own placeholder map: {id} set to 7 gives "#7".
        assertEquals("#7", menu.item("report").build(Map.of("id", "7")).getItemMeta().getDisplayName());
    }

    @Test
    void anEmptySectionIsAnEmptyOneRowMenu() {
        // With no menu section at all the layout is empty, yet rows() still reports 1, not 0.
        MenuConfig menu = MenuConfig.load(new YamlConfiguration(), "menu.layout", Logger.getAnonymousLogger());
        assertEquals(1, menu.rows());
        assertEquals(List.of(), menu.layout().slotsOf('r'));
    }

    /** An inventory over the array. */
    private static Inventory inventory(ItemStack[] slots) {
        // Only getSize, getItem and setItem are answered, straight from the array; any other
        // Inventory method throws, so the test fails loudly if render or paging calls something
        // else.
        return (Inventory) Proxy.newProxyInstance(Inventory.class.getClassLoader(), new Class<?>[] {Inventory.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getSize" -> slots.length;
                    case "getItem" -> slots[(int) args[0]];
                    case "setItem" -> {
                        slots[(int) args[0]] = (ItemStack) args[1];
                        yield null;
                    }
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
