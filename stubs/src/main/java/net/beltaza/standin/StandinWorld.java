// Stand-in of the Minecraft host: a flat world with blocks, containers and signs (own code).
package net.beltaza.standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

/**
 * Blocks by height: y=-64 bedrock, -63..-1 deepslate (netherrack in the nether), 0..59 stone,
 * 60..62 dirt, 63 grass, air above. Blocks that were set are kept over that.
 */
public class StandinWorld implements World {
    private final StandinServer server;
    private final String name;
    private final boolean nether;
    private final Map<Pos, Entry> blocks = new HashMap<>();

    private record Pos(int x, int y, int z) {}

    /** A block that was set: its type and states, a container's inventory and loot table, a sign's lines. */
    static final class Entry {
        final Material type;
        final String states;
        StandinInventory inventory;
        String[] lines;
        LootTable loot;

        Entry(Material type, String states) {
            this.type = type;
            this.states = states;
        }
    }

    StandinWorld(StandinServer server, String name, boolean nether) {
        this.server = server;
        this.name = name;
        this.nether = nether;
    }

    Material generated(int y) {
        if (y < -64 || y > 63) return Material.AIR;
        if (y == -64) return Material.BEDROCK;
        if (nether) return Material.NETHERRACK;
        return y < 0 ? Material.DEEPSLATE : y < 60 ? Material.STONE : y < 63 ? Material.DIRT : Material.GRASS_BLOCK;
    }

    Entry entry(int x, int y, int z) { return blocks.get(new Pos(x, y, z)); }

    Material type(int x, int y, int z) {
        Entry e = entry(x, y, z);
        return e != null ? e.type : generated(y);
    }

    /** Sets a block (the generated one again when it is that); a container gets an empty inventory, a sign empty lines. */
    void set(int x, int y, int z, Material type, String states) {
        if (type == generated(y) && states.isEmpty()) {
            blocks.remove(new Pos(x, y, z));
            return;
        }
        Entry e = new Entry(type, states);
        String n = type.name();
        int size = type == Material.CHEST || type == Material.BARREL || type == Material.SHULKER_BOX ? 27 : type == Material.FURNACE ? 3 : 0;
        if (size > 0) {
            StringBuilder title = new StringBuilder();
            for (String word : n.toLowerCase(Locale.ROOT).split("_")) title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            e.inventory = new StandinInventory(size, null, title.toString());
        }
        if (n.endsWith("_SIGN")) e.lines = new String[] {"", "", "", ""};
        blocks.put(new Pos(x, y, z), e);
    }

    void restore(int x, int y, int z, Entry e) {
        if (e == null) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), e);
    }

    @Override public String getName() { return name; }
    /**
     * Derived from the name here, so it is the same on every run; the server gives each world a
     * random UID that is kept with its files.
     */
    @Override public UUID getUID() { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }
    /**
     * This is -64 for every world here, the nether too, whose lowest block in the game is at 0.
     */
    @Override public int getMinHeight() { return -64; }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = 63;
        for (Map.Entry<Pos, Entry> e : blocks.entrySet()) {
            Pos p = e.getKey();
            if (p.x == x && p.z == z && p.y > y && !e.getValue().type.isAir()) y = p.y;
        }
        while (y > -64 && type(x, y, z).isAir()) y--;
        return y;
    }

    /** Chunks around the spawn of the main world and within 8 chunks of a player. */
    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        // Chunks count as loaded by distance alone here, unlike the server, which keeps its own
        // record of the chunks it has loaded.
        if (!nether && Math.abs(cx) <= 2 && Math.abs(cz) <= 2) return true;
        for (Player p : server.getOnlinePlayers()) {
            Location l = p.getLocation();
            if (l.getWorld() == this && Math.abs((l.getBlockX() >> 4) - cx) <= 8 && Math.abs((l.getBlockZ() >> 4) - cz) <= 8) return true;
        }
        return false;
    }

    @Override public StandinBlock getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    Location spawn() { return new Location(this, 0.5, 64, 0.5); }
    @Override public File getWorldFolder() { return server.root().resolve(name).toFile(); }
    @Override public String toString() { return "StandinWorld{name=" + name + "}"; }

    /** A block of this world: a place, read and written through the world. */
    public static final class StandinBlock implements Block {
        final StandinWorld world;
        final int x, y, z;

        StandinBlock(StandinWorld world, int x, int y, int z) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        Entry entry() { return world.entry(x, y, z); }

        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
        @Override public Material getType() { return world.type(x, y, z); }

        @Override
        public void setType(Material type, boolean applyPhysics) {
            if (!type.isBlock()) throw new IllegalArgumentException("Material " + type + " is not a block");
            // applyPhysics is ignored here; with true the server updates the neighbouring blocks.
            world.set(x, y, z, type, "");
        }

        @Override
        public Data getBlockData() {
            Entry e = entry();
            return new Data(getType(), e == null ? "" : e.states);
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            Data d = (Data) data;
            world.set(x, y, z, d.type, d.states);
        }

        @Override
        public BlockState getState() {
            Entry e = entry();
            // The state is tied to the live block here, so changes show at once; the server's
            // BlockState is a snapshot whose changes apply only through update().
            return e != null && e.inventory != null ? new ContainerState(e) : new State(e);
        }

        @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
        @Override public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }
        @Override public String toString() { return "Block{" + world.name + " " + x + " " + y + " " + z + " " + getType() + "}"; }
    }

    /** Material and block states, as in {@code minecraft:chest[facing=north]}. */
    public record Data(Material type, String states) implements BlockData {
        @Override public String getAsString() { return "minecraft:" + type.name().toLowerCase(Locale.ROOT) + states; }
    }

    /** A block's state, bound to the live block; a sign's lines are in it. */
    public static class State implements BlockState {
        final Entry entry;

        State(Entry entry) { this.entry = entry; }

        public String[] lines() { return entry == null ? null : entry.lines; }
    }

    /** A chest, barrel, shulker box...: its live inventory and loot table. */
    public static final class ContainerState extends State implements Container, Lootable {
        ContainerState(Entry entry) { super(entry); }

        @Override public Inventory getInventory() { return entry.inventory; }
        @Override public LootTable getLootTable() { return entry.loot; }
        public void setLootTable(LootTable table) { entry.loot = table; }
    }
}
