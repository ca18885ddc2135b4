// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.inventory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.standin.Nbt;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items. Its bytes are the game's item NBT: id, count and components. */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private StandinMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : newMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta != null && (!(itemMeta instanceof StandinMeta) || type.isAir())) return false;
        meta = itemMeta == null ? null : ((StandinMeta) itemMeta).clone();
        return true;
    }

    private static StandinMeta newMeta(Material type) {
        return type == Material.PLAYER_HEAD ? new StandinMeta.Skull() : new StandinMeta();
    }

    private boolean plain() { return meta == null || meta.isEmpty(); }

    public boolean isSimilar(ItemStack stack) {
        return stack != null && type == stack.type && (plain() ? stack.plain() : !stack.plain() && meta.equals(stack.meta));
    }

    @Override public boolean equals(Object obj) { return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack); }
    @Override public int hashCode() { return (type.hashCode() * 31 + amount) * 31 + (plain() ? 0 : meta.hashCode()); }
    @Override public String toString() { return "ItemStack{" + type.name() + " x " + amount + "}"; }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    private static int dataVersion() { return Bukkit.getServer() != null ? Bukkit.getUnsafe().getDataVersion() : Nbt.DATA_VERSION; }

    /** Paper's item bytes: gzipped NBT {id, count, components?, DataVersion}. */
    public byte[] serializeAsBytes() {
        if (type.isAir() || amount <= 0) throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        Map<String, Object> root = Nbt.compound();
        root.put("id", "minecraft:" + type.name().toLowerCase(Locale.ROOT));
        root.put("count", amount);
        Map<String, Object> c = Nbt.compound();
        if (meta != null) {
            // The name and lore go in as the meta's strings unchanged, while Paper encodes them as
            // text components, so these bytes need not match a server's.
            if (meta.displayName != null) c.put("minecraft:custom_name", meta.displayName);
            if (meta.lore != null) {
                Nbt.ListTag lore = new Nbt.ListTag((byte) 8);
                lore.addAll(meta.lore);
                c.put("minecraft:lore", lore);
            }
            if (meta instanceof StandinMeta.Skull skull && (skull.ownerId != null || skull.ownerName != null)) {
                Map<String, Object> profile = Nbt.compound();
                if (skull.ownerId != null) {
                    long hi = skull.ownerId.getMostSignificantBits(), lo = skull.ownerId.getLeastSignificantBits();
                    profile.put("id", new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
                }
                if (skull.ownerName != null) profile.put("name", skull.ownerName);
                c.put("minecraft:profile", profile);
            }
            c.putAll(meta.extra);
        }
        if (!c.isEmpty()) root.put("components", c);
        root.put("DataVersion", dataVersion());
        try {
            return Nbt.writeGzip(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paper's reverse of {@link #serializeAsBytes()}; items of a newer data version are refused. */
    @SuppressWarnings("unchecked")
    public static ItemStack deserializeBytes(byte[] bytes) {
        Map<String, Object> root;
        try {
            root = Nbt.readGzip(bytes);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unreadable item bytes", e);
        }
        // Older items are read as they stand, while Paper first upgrades them with the game's data
        // fixers.
        if (root.get("DataVersion") instanceof Integer v && v > dataVersion()) throw new IllegalArgumentException("Newer version! Server downgrades are not supported!");
        String id = String.valueOf(root.get("id")).toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
        Material material = Material.getMaterial(id.toUpperCase(Locale.ROOT));
        if (material == null || material.isAir()) throw new IllegalArgumentException("Unknown item id: " + root.get("id"));
        ItemStack item = new ItemStack(material, root.get("count") instanceof Number n ? n.intValue() : 1);
        StandinMeta m = newMeta(material);
        Map<String, Object> components = root.get("components") instanceof Map<?, ?> c ? (Map<String, Object>) c : Map.of();
        for (Map.Entry<String, Object> e : components.entrySet()) {
            Object v = e.getValue();
            if (e.getKey().equals("minecraft:custom_name")) {
                m.displayName = String.valueOf(v);
            } else if (e.getKey().equals("minecraft:lore") && v instanceof List<?> lines) {
                m.lore = new ArrayList<>();
                for (Object line : lines) m.lore.add(String.valueOf(line));
            } else if (e.getKey().equals("minecraft:profile") && m instanceof StandinMeta.Skull skull && v instanceof Map<?, ?> profile) {
                if (profile.get("id") instanceof int[] a && a.length == 4) {
                    skull.ownerId = new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
                }
                if (profile.get("name") instanceof String name) skull.ownerName = name;
            } else {
                m.extra.put(e.getKey(), v);
            }
        }
        item.meta = m.isEmpty() ? null : m;
        return item;
    }
}
