// Stand-in of the Minecraft host: <world>/playerdata/<uuid>.dat, written on quit and read on join (own code).
package net.beltaza.standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.beltaza.standin.entity.CraftPlayer;
import net.minecraft.world.level.GameType;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Gzipped NBT: "DataVersion"; "Inventory" (items with a byte "Slot" 0-35); "equipment" (feet, legs,
 * chest, head, offhand); "EnderItems" (Slot 0-26); "Pos", "Rotation", "Dimension",
 * "playerGameType", "Health"; "bukkit" {lastKnownName}.
 * Keys this stand-in does not know are kept when the file is written again.
 */
public final class PlayerData {

    private static final String[] EQUIPMENT = {"feet", "legs", "chest", "head", "offhand"};
    private final StandinServer server;

    PlayerData(StandinServer server) { this.server = server; }

    private File dir() { return new File(server.getWorlds().get(0).getWorldFolder(), "playerdata"); }

    public File file(UUID id) { return new File(dir(), id + ".dat"); }

    /** The players that have a data file. */
    List<UUID> known() {
        List<UUID> ids = new ArrayList<>();
        File[] files = dir().listFiles((d, n) -> n.endsWith(".dat"));
        if (files != null) {
            for (File f : files) {
                try {
                    ids.add(UUID.fromString(f.getName().substring(0, f.getName().length() - 4)));
                } catch (IllegalArgumentException notAPlayer) {
                    // some other file
                }
            }
        }
        return ids;
    }

    /** The file's root compound, or null if there is none or it cannot be read. */
    public Map<String, Object> read(UUID id) {
        File f = file(id);
        if (!f.isFile()) return null;
        try {
            return Nbt.readGzip(Files.readAllBytes(f.toPath()));
        } catch (IOException e) {
            server.getLogger().warning("Failed to read player data of " + id + ": " + e);
            return null;
        }
    }

    void save(CraftPlayer p) {
        Map<String, Object> root = read(p.getUniqueId());
        if (root == null) root = Nbt.compound();
        root.put("DataVersion", server.getUnsafe().getDataVersion());
        Inventory inv = p.getInventory();
        root.put("Inventory", items(inv, 0, 36));
        Map<String, Object> equipment = root.get("equipment") instanceof Map<?, ?> m ? cast(m) : Nbt.compound();
        for (int i = 0; i < 5; i++) {
            ItemStack it = inv.getItem(36 + i);
            if (it == null) equipment.remove(EQUIPMENT[i]);
            else equipment.put(EQUIPMENT[i], item(it));
        }
        root.put("equipment", equipment);
        root.put("EnderItems", items(p.getEnderChest(), 0, 27));
        Location l = p.getLocation();
        Nbt.ListTag pos = new Nbt.ListTag((byte) 6);
        pos.addAll(List.of(l.getX(), l.getY(), l.getZ()));
        root.put("Pos", pos);
        Nbt.ListTag rot = new Nbt.ListTag((byte) 5);
        rot.addAll(List.of(l.getYaw(), l.getPitch()));
        root.put("Rotation", rot);
        // The world's name is stored, not a dimension key such as "minecraft:overworld" as
        // Minecraft writes, so load only finds the world by that same name.
        root.put("Dimension", l.getWorld().getName());
        root.put("playerGameType", GameType.valueOf(p.getGameMode().name()).ordinal());
        root.put("Health", (float) p.getHealth());
        Map<String, Object> bukkit = Nbt.compound();
        bukkit.put("lastKnownName", p.getName());
        // The bukkit compound is rebuilt with lastKnownName alone on every save, while CraftBukkit
        // also keeps firstPlayed and lastPlayed there.
        root.put("bukkit", bukkit);
        try {
            Files.createDirectories(dir().toPath());
            File tmp = new File(dir(), p.getUniqueId() + ".dat.tmp");
            Files.write(tmp.toPath(), Nbt.writeGzip(root));
            // No backup is kept here and read has no fallback, unlike Minecraft, which keeps the
            // previous file as <uuid>.dat_old when it replaces it and falls back to that copy when
            // a read fails.
            Files.move(tmp.toPath(), file(p.getUniqueId()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Failed to save player data for " + p.getName(), e);
        }
    }

    private Nbt.ListTag items(Inventory inv, int from, int to) {
        Nbt.ListTag list = new Nbt.ListTag((byte) 10);
        for (int i = from; i < to; i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            Map<String, Object> tag = Nbt.compound();
            tag.put("Slot", (byte) (i - from));
            tag.putAll(item(it));
            list.add(tag);
        }
        return list;
    }

    private static Map<String, Object> item(ItemStack it) {
        try {
            Map<String, Object> tag = Nbt.readGzip(it.serializeAsBytes());
            tag.remove("DataVersion");
            return tag;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> m) { return (Map<String, Object>) m; }

    /** Loads the file into the joining player; false when there is none. */
    boolean load(CraftPlayer p) {
        Map<String, Object> root = read(p.getUniqueId());
        if (root == null) return false;
        int version = root.get("DataVersion") instanceof Integer v ? v : server.getUnsafe().getDataVersion();
        Inventory inv = p.getInventory();
        for (Object o : list(root.get("Inventory"))) {
            Map<String, Object> tag = cast((Map<?, ?>) o);
            int slot = tag.get("Slot") instanceof Number n ? n.intValue() : -1;
            if (slot >= 0 && slot < 36) put(inv, slot, tag, version);
        }
        if (root.get("equipment") instanceof Map<?, ?> eq) {
            for (int i = 0; i < 5; i++) if (eq.get(EQUIPMENT[i]) instanceof Map<?, ?> tag) put(inv, 36 + i, cast(tag), version);
        }
        for (Object o : list(root.get("EnderItems"))) {
            Map<String, Object> tag = cast((Map<?, ?>) o);
            int slot = tag.get("Slot") instanceof Number n ? n.intValue() : -1;
            if (slot >= 0 && slot < 27) put(p.getEnderChest(), slot, tag, version);
        }
        World world = server.getWorld(String.valueOf(root.get("Dimension")));
        List<?> pos = list(root.get("Pos")), rot = list(root.get("Rotation"));
        if (world != null && pos.size() == 3) {
            float yaw = rot.size() == 2 ? ((Number) rot.get(0)).floatValue() : 0, pitch = rot.size() == 2 ? ((Number) rot.get(1)).floatValue() : 0;
            p.setRawLocation(new Location(world, ((Number) pos.get(0)).doubleValue(), ((Number) pos.get(1)).doubleValue(), ((Number) pos.get(2)).doubleValue(), yaw, pitch));
        }
        if (root.get("playerGameType") instanceof Integer mode && mode >= 0 && mode < 4) {
            p.setRawGameMode(GameMode.valueOf(GameType.values()[mode].name()));
            p.setAllowFlight(mode == 1 || mode == 3);
        }
        if (root.get("Health") instanceof Float h) p.setHealth(h);
        return true;
    }

    private static List<?> list(Object o) { return o instanceof List<?> l ? l : List.of(); }

    private void put(Inventory inv, int index, Map<String, Object> tag, int version) {
        Map<String, Object> item = Nbt.compound();
        item.putAll(tag);
        item.remove("Slot");
        item.put("DataVersion", version);
        try {
            inv.setItem(index, ItemStack.deserializeBytes(Nbt.writeGzip(item)));
        } catch (IOException | RuntimeException e) {
            server.getLogger().warning("Skipped an unreadable item in slot " + index + ": " + e.getMessage());
        }
    }
}
