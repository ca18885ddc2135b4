// Stand-in of the Minecraft host: inventories of menus, containers and players (own code).
package net.beltaza.standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of items. {@link #getItem} hands out the stored stack itself (a mirror), {@link #setItem} stores a copy. */
public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final String title;

    public StandinInventory(int size, InventoryHolder holder, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    public String title() { return title; }

    /** The slots that addItem fills. */
    protected int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }

    @Override
    public ItemStack getItem(int index) {
        ItemStack it = items[index];
        return it == null || it.getType().isAir() || it.getAmount() <= 0 ? null : it;
    }

    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType().isAir() ? null : item.clone(); }

    /** Fills similar stacks first, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < add.length; k++) {
            ItemStack rest = add[k].clone();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < storageSize() && rest.getAmount() > 0; i++) {
                    ItemStack here = getItem(i);
                    int room = here == null ? pass == 1 ? rest.getMaxStackSize() : 0 : here.isSimilar(rest) ? here.getMaxStackSize() - here.getAmount() : 0;
                    int move = Math.min(room, rest.getAmount());
                    if (move <= 0) continue;
                    if (here == null) {
                        here = rest.clone();
                        here.setAmount(0);
                        items[i] = here;
                    }
                    here.setAmount(here.getAmount() + move);
                    rest.setAmount(rest.getAmount() - move);
                }
            }
            if (rest.getAmount() > 0) left.put(k, rest);
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) copy[i] = getItem(i);
        return copy;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public boolean isEmpty() { return Arrays.stream(getContents()).allMatch(i -> i == null); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    /** 41 slots: 0-8 hotbar, 9-35 main, 36 boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. */
    public static class PlayerInv extends StandinInventory implements PlayerInventory {
        public PlayerInv(HumanEntity holder) { super(41, holder, "Inventory"); }

        @Override protected int storageSize() { return 36; }
        /**
         * Always slot 0 here; Bukkit returns the hotbar slot the player currently holds, which can
         * be any of 0-8.
         */
        @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
        @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }

        private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
    }
}
