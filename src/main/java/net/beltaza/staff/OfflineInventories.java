/*
 * Lets staff view or edit the stored inventory or ender chest of an offline player by reading and
 * rewriting that player's data file. All file work runs on one writer thread, and menus are opened
 * on the viewer's thread. open() looks up the player and, for an edit, claims the per-player lock
 * in editing. It then queues read(), which decodes the items and hands a view to show(). Later
 * save() and finish() calls queue behind it. onLogin and shutdown flush open menus and wait on
 * that same queue, so edits reach the file before the server loads it.
 */
package net.beltaza.staff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import net.beltaza.staff.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.inventory.ItemStack;

/**
 * /invsee and /ecsee for players who are offline: reads their inventory or ender chest
 * from {@code <main world>/playerdata/<uuid>.dat} and writes edits back into that file.
 * One staff member at a time may edit a player; the others get a read-only view.
 */
final class OfflineInventories implements Listener {

    /** Equipment keys of the newer file format, in view slots 36 to 40. */
    private static final String[] EQUIPMENT = {"feet", "legs", "chest", "head", "offhand"};

    private final StaffPlugin plugin;

    /** The editing session of each player, the lock that keeps a second editor out. */
    private final Map<UUID, Session> editing = new ConcurrentHashMap<>();

    /**
     * One thread reads and writes the files in submission order, so a save never overtakes an
     * earlier one, and a view opened after a save shows what was saved.
     */
    private final ExecutorService writer = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "SKStaff-Offline"));

    /** One editor's hold on one player's file, from opening the menu until it is finished. */
    static final class Session {
        /**
         * Fixed for the life of the session; a second player, viewer or inventory kind needs a new
         * Session.
         */
        final UUID id;
        final String name;
        final Player viewer;
        final InvseeMenu.Kind kind;
        final Path file;
        /** Set when a save failed, or when the player joined before the menu opened; no edits follow. */
        volatile boolean failed;
        /** The open menu, null while the file is still being read. */
        volatile OfflineInvseeMenu menu;
        /** Whether anything was written; touched on the writer thread only. */
        boolean saved;

        Session(UUID id, String name, Player viewer, InvseeMenu.Kind kind, Path file) {
            this.id = id;
            this.name = name;
            this.viewer = viewer;
            this.kind = kind;
            this.file = file;
        }
    }

    OfflineInventories(StaffPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the stored inventory or ender chest of a player who is not online. */
    void open(Player viewer, String name, InvseeMenu.Kind kind, boolean edit) {
        // Linear scan of every known player; the first case-insensitive name match that has played
        // before wins, so a typed name never matches someone who never joined.
        OfflinePlayer found = null;
        for (OfflinePlayer candidate : Bukkit.getOfflinePlayers()) {
            if (name.equalsIgnoreCase(candidate.getName()) && candidate.hasPlayedBefore()) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            plugin.tell(viewer, "invsee-offline-unknown", Map.of("player", name));
            plugin.cue(viewer, "deny");
            return;
        }
        UUID id = found.getUniqueId();
        // The name may be online under another spelling than the one typed.
        Player online = Bukkit.getPlayer(id);
        if (online != null) {
            plugin.openInvsee(viewer, online, kind);
            return;
        }
        String shown = found.getName();
        // The file's existence is not checked here; a missing file surfaces in read() as
        // NoSuchFileException and is reported as an unknown player.
        Path file = Bukkit.getWorlds().get(0).getWorldFolder().toPath()
                .resolve("playerdata").resolve(id + ".dat");
        Session session = new Session(id, shown, viewer, kind, file);
        Session holder = null;
        if (edit) {
            // The same staff member may take over their own earlier session, whose finish may
            // still be queued behind its saves.
            holder = editing.compute(id, (key, current) -> current == null
                    || current.viewer.getUniqueId().equals(viewer.getUniqueId()) ? session : current);
            // A refused editor is still sent a view: the read below is queued with locked false,
            // so they get the read-only menu.
            if (holder != session) {
                plugin.tell(viewer, "invsee-offline-busy",
                        Map.of("player", shown, "staff", holder.viewer.getName()));
            }
        }
        // Without edit, holder stays null, so locked is false and the session is never put in
        // editing.
        boolean locked = holder == session;
        // Queued on the writer thread, so the read sees every save queued before it.
        writer.execute(() -> read(session, locked));
    }

    /** Reads the file on the writer thread and opens the menu on the viewer's thread. */
    private void read(Session s, boolean locked) {
        // 27 ender chest slots; 41 is the 36 main inventory slots plus the five equipment view
        // slots 36 to 40.
        int size = s.kind == InvseeMenu.Kind.ENDER ? 27 : 41;
        ItemStack[] items = new ItemStack[size];
        Nbt.Compound[] original = new Nbt.Compound[size];
        List<String> errors = new ArrayList<>();
        int dataVersion;
        try (InputStream in = Files.newInputStream(s.file)) {
            Nbt.Compound data = Nbt.readGzip(in).value();
            dataVersion = data.integer("DataVersion", 0);
            // A file whose data version OfflineItems cannot read is refused whole and reported as
            // unreadable through the catch below.
            if (!OfflineItems.canRead(dataVersion)) {
                throw new IOException("data version " + dataVersion + " can't be read on this server");
            }
            if (s.kind == InvseeMenu.Kind.ENDER) {
                for (Nbt.Compound item : compounds(data.list("EnderItems"))) {
                    int slot = item.integer("Slot", -1);
                    // Entries with no Slot (read as -1) or one outside 0 to 26 are skipped.
                    if (slot >= 0 && slot < 27) decode(item, slot, dataVersion, items, original, errors);
                }
            } else {
                boolean equipment = dataVersion >= OfflineItems.EQUIPMENT_FORMAT;
                for (Nbt.Compound item : compounds(data.list("Inventory"))) {
                    int slot = viewSlot(item.integer("Slot", -1), equipment);
                    if (slot >= 0) decode(item, slot, dataVersion, items, original, errors);
                }
                // Only the newer format keeps worn items in an equipment compound; the older one
                // keeps them in Inventory, mapped by viewSlot.
                Nbt.Compound worn = equipment ? data.compound("equipment") : null;
                for (int i = 0; worn != null && i < EQUIPMENT.length; i++) {
                    Nbt.Compound item = worn.compound(EQUIPMENT[i]);
                    if (item != null) decode(item, 36 + i, dataVersion, items, original, errors);
                }
            }
        } catch (NoSuchFileException e) {
            release(s);
            tellLater(s.viewer, "invsee-offline-unknown", Map.of("player", s.name), "deny");
            return;
        } catch (IOException | RuntimeException e) {
            release(s);
            plugin.getLogger().log(Level.WARNING, "Could not read " + s.file, e);
            tellLater(s.viewer, "invsee-offline-unreadable",
                    Map.of("player", s.name, "reason", e.toString()), "deny");
            return;
        }
        // Only the first decoding error is shown, and without a sound; the menu still opens.
        if (!errors.isEmpty()) {
            tellLater(s.viewer, "invsee-offline-unreadable",
                    Map.of("player", s.name, "reason", errors.get(0)), null);
        }
        // Items written by this server carry its data version, so an older file stays read-only;
        // a file with an unreadable item as well, since a save would drop that item.
        boolean editable = locked && errors.isEmpty() && dataVersion == OfflineItems.serverDataVersion();
        // A claimed session that turns out read-only gives its lock up now, so another staff
        // member can edit.
        if (locked && !editable) release(s);
        OfflineInvseeMenu.View view = new OfflineInvseeMenu.View(s.name, items, original, editable ? s : null);
        // Skipped once the plug-in is disabled; otherwise show() runs on the viewer's thread.
        if (plugin.isEnabled()) Scheduler.atEntity(plugin, s.viewer, () -> show(s, view));
    }

    private void show(Session s, OfflineInvseeMenu.View view) {
        // view.session() is s only when the view is editable, and null for a read-only view.
        Session session = view.session();
        // The player joined while the file was read; the viewer has already been told.
        if (session != null && session.failed) return;
        Player online = Bukkit.getPlayer(s.id);
        // If the viewer left, the menu is dropped. If the player came online, the lock is released
        // and, when the viewer is still here, the live inventory is opened instead.
        if (!s.viewer.isOnline() || online != null) {
            if (session != null) release(session);
            if (online != null && s.viewer.isOnline()) plugin.openInvsee(s.viewer, online, s.kind);
            return;
        }
        OfflineInvseeMenu menu = new OfflineInvseeMenu(s.viewer, plugin, s.kind, view);
        // Set before open() so onLogin and shutdown can find and flush this menu.
        if (session != null) session.menu = menu;
        menu.open();
        if (session == null) plugin.tell(s.viewer, "invsee-read-only");
    }

    /** The view slot of an Inventory entry, or -1 for a slot that isn't shown. */
    private static int viewSlot(int slot, boolean equipment) {
        // Example: old format, file slot 102 gives 102 - 64 = 38, the chest view slot, and -106
        // gives 40. In the newer format 100 to 103 give -1, since worn items come from the
        // equipment compound.
        if (slot >= 0 && slot < 36) return slot;
        if (equipment) return -1;
        if (slot >= 100 && slot <= 103) return slot - 64; // boots .. helmet
        return slot == -106 ? 40 : -1; // off-hand
    }

    private static void decode(Nbt.Compound stored, int slot, int dataVersion, ItemStack[] items,
            Nbt.Compound[] original, List<String> errors) {
        // Slot is removed because the item is indexed by view slot from here on; slotted() adds
        // the file slot back when saving.
        Nbt.Compound item = new Nbt.Compound(stored);
        item.remove("Slot");
        original[slot] = item;
        try {
            // On failure items[slot] stays null while original[slot] is set, and the recorded
            // error makes the whole view read-only.
            items[slot] = OfflineItems.read(item, dataVersion);
        } catch (Exception e) {
            errors.add("slot " + slot + ": " + e);
        }
    }

    private static List<Nbt.Compound> compounds(Nbt.ListTag list) {
        List<Nbt.Compound> out = new ArrayList<>();
        if (list == null) return out;
        // Elements that are not compounds are skipped, and a missing list gives an empty result.
        for (Object element : list.items) {
            if (element instanceof Nbt.Compound c) out.add(c);
        }
        return out;
    }

    /** Writes the items (indexed by view slot, null = empty) back into the player's file. */
    void save(Session s, Nbt.Compound[] itemNbt) {
        writer.execute(() -> {
            // After a failure or an abort from onLogin, later saves of this session write nothing.
            if (s.failed) return;
            try {
                write(s, itemNbt);
                // Read in finish(), which runs on this same thread after every earlier save.
                s.saved = true;
            } catch (IOException | RuntimeException e) {
                abort(s, e.toString());
            }
        });
    }

    /**
     * Re-reads the file and replaces only the edited part: Inventory and equipment, or
     * EnderItems. Everything else stays as the server left it.
     */
    private void write(Session s, Nbt.Compound[] itemNbt) throws IOException {
        Nbt.Root root;
        // The file is read again for every save, so everything outside the edited lists keeps what
        // the server wrote since the menu opened.
        try (InputStream in = Files.newInputStream(s.file)) {
            root = Nbt.readGzip(in);
        }
        Nbt.Compound data = root.value();
        if (s.kind == InvseeMenu.Kind.ENDER) {
            data.put("EnderItems", slotted(itemNbt, 27, false));
        } else {
            // The format is decided from the file as it is now, not from the version seen when it
            // was read.
            boolean equipment = data.integer("DataVersion", 0) >= OfflineItems.EQUIPMENT_FORMAT;
            // With the equipment format only view slots 0 to 35 go into Inventory and the five
            // worn items go to equipment; the older format puts all 41 into Inventory under file
            // slots.
            data.put("Inventory", slotted(itemNbt, equipment ? 36 : 41, true));
            if (equipment) {
                // Keys other than the five shown (body, saddle) are kept.
                Nbt.Compound worn = data.compound("equipment");
                worn = worn == null ? new Nbt.Compound() : worn;
                for (int i = 0; i < EQUIPMENT.length; i++) {
                    // A null view slot removes that key, so emptying a worn slot clears it in the
                    // file.
                    if (itemNbt[36 + i] == null) worn.remove(EQUIPMENT[i]);
                    else worn.put(EQUIPMENT[i], itemNbt[36 + i]);
                }
                // An equipment compound left empty is removed rather than written empty.
                if (worn.isEmpty()) data.remove("equipment");
                else data.put("equipment", worn);
            }
        }
        Path dir = s.file.getParent();
        // The temporary file sits in the same directory as the target, so the move stays on one
        // file system, which ATOMIC_MOVE needs.
        Path temp = Files.createTempFile(dir, s.id + "-", ".dat.tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temp)) {
                Nbt.writeGzip(root, out);
            }
            // The replace is atomic, so a reader sees either the old file or the whole new one,
            // never a half-written one.
            Files.move(temp, s.file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing;
            // after a failure it removes the leftover file.
            Files.deleteIfExists(temp);
        }
    }

    /** The items of view slots 0 to count-1 as a list of compounds with their file slot. */
    private static Nbt.ListTag slotted(Nbt.Compound[] itemNbt, int count, boolean player) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (itemNbt[i] == null) continue;
            // View slots 36-39 are file slots 100-103 and 40 is -106 in the older format.
            int slot = !player || i < 36 ? i : i == 40 ? -106 : i + 64;
            Nbt.Compound item = new Nbt.Compound();
            // Every value produced, 0 to 103 or -106, fits in a byte.
            item.put("Slot", (byte) slot);
            item.putAll(itemNbt[i]);
            out.add(item);
        }
        return new Nbt.ListTag(Nbt.COMPOUND, out);
    }

    /** Ends a session after a failure: no further edits, the lock released, the viewer told. */
    void abort(Session s, String reason) {
        // The failed flag makes a second abort of the same session do nothing, so the viewer is
        // told once.
        if (s.failed) return;
        s.failed = true;
        release(s);
        plugin.getLogger().warning("Offline edit of " + s.name + " stopped: " + reason);
        tellLater(s.viewer, "invsee-offline-failed", Map.of("player", s.name, "reason", reason), "deny");
    }

    /** Ends a session once its pending saves are written. */
    void finish(Session s) {
        writer.execute(() -> {
            // Running on the writer thread means the lock is dropped only after this session's
            // queued saves are written.
            release(s);
            // The saved message is sent only if a save was written and none failed.
            if (s.saved && !s.failed) {
                tellLater(s.viewer, "invsee-offline-saved", Map.of("player", s.name), null);
            }
        });
    }

    /** Tells the viewer on their own thread; nothing once the plug-in is being disabled. */
    private void tellLater(Player viewer, String key, Map<String, String> vars, String sound) {
        if (plugin.isEnabled()) plugin.tellLater(viewer, key, vars, sound);
    }

    private void release(Session s) {
        // The two-argument remove leaves the entry alone if it now holds another session, such as
        // one the same staff member took over with.
        editing.remove(s.id, s);
    }

    /**
     * A player with an open editing session joins: the edits are written before the server
     * loads the file, and the editor's menu is closed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent event) {
        // At MONITOR priority the result is final; logins that other handlers denied are ignored.
        if (event.getResult() != PlayerLoginEvent.Result.ALLOWED) return;
        Session s = editing.get(event.getPlayer().getUniqueId());
        if (s == null) return;
        OfflineInvseeMenu menu = s.menu;
        if (menu == null) {
            // Still being read: the menu will not open.
            s.failed = true;
            release(s);
        } else {
            // The save is queued before the close; the close finds the menu already flushed.
            boolean open = menu.isOpen();
            menu.flush();
            // The inventory is closed only if the menu was showing; it has been flushed either
            // way.
            if (open) s.viewer.closeInventory();
        }
        plugin.tell(s.viewer, "invsee-offline-target-joined", Map.of("player", s.name));
        try {
            // The empty task completes only after every task queued before it, including the
            // flushed save, so the login waits for them for up to 10 seconds.
            writer.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the login goes on without waiting.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            plugin.getLogger().warning("The offline edit of " + s.name + " was not written before the join.");
        }
    }

    /** Writes the menus still open and waits for the pending saves, up to 10 seconds. */
    void shutdown() {
        // Iterates a snapshot of the open sessions and flushes each menu that has opened.
        for (Session s : List.copyOf(editing.values())) {
            OfflineInvseeMenu menu = s.menu;
            if (menu != null) menu.flush();
        }
        // No new tasks are accepted, but saves already queued still run before termination.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The offline inventory saves did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
