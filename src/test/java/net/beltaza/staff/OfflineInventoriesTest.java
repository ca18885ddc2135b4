/*
 * Drives /invsee and /ecsee against a player who has left, so the menus are filled from saved data
 * rather than a live inventory. open ticks until the offline menu shows, since the data is read
 * off the main thread. Edits are saved on close or at shutdown and reach Bob when he rejoins,
 * unless the viewer lacks the offline edit permission. One case feeds Nbt.readGzip a cut-short
 * file directly.
 */
package net.beltaza.staff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /invsee and /ecsee on a player who is offline, through the stand-in server. */
class OfflineInventoriesTest extends StandinCase {

    /** Bob leaves with diamonds in the hotbar, a helmet on and emeralds in the ender chest. */
    @BeforeEach
    void bobLeaves() {
        server.run("join Bob", "give Bob DIAMOND 5 0", "give Bob IRON_HELMET 1 39");
        // Ender slot 4 is filled straight on the player object before Bob quits.
        server.player("Bob").getEnderChest().setItem(4, new ItemStack(Material.EMERALD, 3));
        server.run("quit Bob", "join Staff", "op Staff");
    }

    /** Runs a command and ticks until the offline menu has opened (the file is read off the main thread). */
    private List<String> open(String line) throws InterruptedException {
        // Copied into a mutable list so that output from later ticks can be appended.
        List<String> out = new ArrayList<>(server.run(line));
        // Tries at most 100 rounds of 20 ms plus one tick, about two seconds, then returns
        // whatever came so that a failing assert shows it.
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.contains("(offline)")); i++) {
            Thread.sleep(20);
            out.addAll(server.run("wait 1"));
        }
        return out;
    }

    private static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void ecseeShowsTheEnderChest() throws Exception {
        List<String> out = open("cmd Staff /ecsee Bob");
        assertTrue(has(out, "[4] EMERALD x3"), String.join("\n", out));
        // The hotbar diamonds must not appear in the ender chest view.
        assertFalse(has(out, "DIAMOND"), String.join("\n", out));
    }

    @Test
    void invseeShowsItemsAndArmourAndTheEditReachesThePlayerOnRejoin() throws Exception {
        List<String> out = open("cmd Staff /invsee Bob");
        assertTrue(has(out, "[27] DIAMOND x5"), String.join("\n", out)); // hotbar slot 0
        assertTrue(has(out, "[36] IRON_HELMET"), String.join("\n", out)); // helmet
        // Picks the diamonds up and puts them into the staff member's own inventory.
        server.run("click Staff 27", "click Staff 60", "close Staff");
        // Closing the menu saved the edit, so Bob rejoins without the diamonds but with his
        // helmet, and Staff holds the diamonds.
        server.run("join Bob");
        List<String> inv = server.run("inv Bob");
        assertFalse(has(inv, "DIAMOND"), String.join("\n", inv));
        assertTrue(has(inv, "IRON_HELMET"), String.join("\n", inv));
        assertTrue(has(server.run("inv Staff"), "DIAMOND x5"));
    }

    @Test
    void anEditLeftOpenIsSavedOnShutdown() throws Exception {
        open("cmd Staff /invsee Bob");
        // Click and restart in one tick: the save is still owed when the plug-in stops.
        InventoryView view = server.player("Staff").getOpenInventory();
        // The click is raised by hand and the slot cleared straight after, within the same tick as
        // the restart.
        server.getPluginManager().callEvent(new InventoryClickEvent(view, 27, ClickType.LEFT));
        view.getTopInventory().setItem(27, null);
        server.run("restart", "join Bob");
        // The save owed at shutdown reached Bob's data, so the diamonds are gone when he rejoins.
        assertFalse(has(server.run("inv Bob"), "DIAMOND"));
    }

    @Test
    void readOnlyWithoutTheEditPermission() throws Exception {
        // With the offline edit permission denied, the menu is read-only.
        server.run("perm Staff skstaff.invsee.offline.edit false");
        List<String> out = open("cmd Staff /invsee Bob");
        assertTrue(has(out, "You can only look"), String.join("\n", out));
        server.run("click Staff 27", "click Staff 60", "close Staff", "join Bob");
        // Bob still has all five diamonds after the same clicks.
        assertTrue(has(server.run("inv Bob"), "DIAMOND x5"));
    }

    @Test
    void aFileWhoseArrayLengthOutrunsItsDataFailsToRead() throws Exception {
        // An int array that declares 2^31-1 elements and ends right there.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // A root compound with an empty name, holding an int-array tag named x.
            out.writeByte(Nbt.COMPOUND);
            out.writeUTF("");
            out.writeByte(Nbt.INT_ARRAY);
            out.writeUTF("x");
            // The length field claims Integer.MAX_VALUE elements, yet the stream ends with no
            // element after it.
            out.writeInt(Integer.MAX_VALUE);
        }
        // Reading must stop with EOFException when the data runs out.
        assertThrows(EOFException.class, () -> Nbt.readGzip(bytes.toByteArray()));
    }

    @Test
    void unknownNameIsAnswered() {
        // A name with no saved data gets a reply naming it.
        List<String> out = server.run("cmd Staff /invsee Nobody");
        assertTrue(has(out, "No saved data found for Nobody"), String.join("\n", out));
    }
}
