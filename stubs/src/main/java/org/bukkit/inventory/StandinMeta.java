// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.standin.Nbt;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** The stand-in's item meta: name, lore, and every other component kept as NBT. */
class StandinMeta implements ItemMeta, Cloneable {
    String displayName;
    List<String> lore;
    /** Components this stand-in does not model, by key, as read from item bytes. */
    Map<String, Object> extra = Nbt.compound();

    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    boolean isEmpty() { return displayName == null && lore == null && extra.isEmpty(); }

    @Override
    public StandinMeta clone() {
        try {
            StandinMeta copy = (StandinMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.extra = Nbt.readGzip(Nbt.writeGzip(extra));
            return copy;
        } catch (CloneNotSupportedException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String key() { return displayName + "|" + lore; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinMeta m && m.getClass() == getClass() && m.key().equals(key()) && Arrays.equals(Nbt.bytes(m.extra), Nbt.bytes(extra));
    }

    @Override public int hashCode() { return key().hashCode(); }

    /** The meta of a player head. */
    static final class Skull extends StandinMeta implements SkullMeta {
        UUID ownerId;
        String ownerName;

        /**
         * This gives null whenever no server runs, even with an owner set, while Bukkit returns
         * the owner whenever one is set.
         */
        @Override
        public OfflinePlayer getOwningPlayer() { return ownerId == null || Bukkit.getServer() == null ? null : Bukkit.getOfflinePlayer(ownerId); }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            ownerId = owner == null ? null : owner.getUniqueId();
            ownerName = owner == null ? null : owner.getName();
            return true;
        }

        @Override boolean isEmpty() { return super.isEmpty() && ownerId == null && ownerName == null; }
        @Override String key() { return super.key() + "|" + ownerId + "|" + ownerName; }
    }
}
