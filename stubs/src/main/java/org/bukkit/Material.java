// Stand-in of the Minecraft host (Bukkit API): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

/**
 * The materials the plug-in, its settings and menus, and the stand-in world use (the real
 * enum has every block and item of the game). Item-only materials come from {@code DIAMOND} on
 * in the list; {@link #isBlock()} is false for them.
 */
public enum Material {
    AIR, BEDROCK, STONE, DEEPSLATE, TUFF, GRANITE, DIORITE, ANDESITE, CALCITE, DIRT, COARSE_DIRT, ROOTED_DIRT,
    GRASS_BLOCK, GRAVEL, CLAY, SMOOTH_BASALT, SANDSTONE, RED_SANDSTONE, TERRACOTTA, DRIPSTONE_BLOCK, NETHERRACK,
    BASALT, BLACKSTONE, SOUL_SOIL, END_STONE, PACKED_ICE,
    COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE,
    GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE, LAPIS_ORE, DEEPSLATE_LAPIS_ORE,
    EMERALD_ORE, DEEPSLATE_EMERALD_ORE, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, NETHER_GOLD_ORE,
    NETHER_QUARTZ_ORE, GRAY_STAINED_GLASS_PANE, CHEST, ENDER_CHEST, BARREL, SHULKER_BOX, FURNACE,
    CRAFTING_TABLE, TORCH, OAK_DOOR, OAK_SIGN, BARRIER, COMMAND_BLOCK, PLAYER_HEAD,
    // items only, from DIAMOND on
    DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, COAL, PAPER, WRITABLE_BOOK, SPYGLASS, ARROW, ENDER_PEARL,
    ENDER_EYE, BREAD, IRON_HELMET;

    public boolean isBlock() { return ordinal() < DIAMOND.ordinal(); }

    /** Every material listed here has an item form (the game's fluids and wall variants have none). */
    public boolean isItem() { return true; }

    public boolean isAir() { return this == AIR; }

    public boolean isSolid() {
        return isBlock() && !isAir() && !name().endsWith("SIGN") && !name().endsWith("TORCH") && !name().endsWith("PANE");
    }

    public int getMaxStackSize() {
        String n = name();
        if (n.matches(".*_HELMET|.*SHULKER_BOX|WRITABLE_BOOK")) return 1;
        if (n.matches(".*SIGN|ENDER_PEARL")) return 16;
        return 64;
    }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        // A null name gives null here; Bukkit's matchMaterial throws IllegalArgumentException.
        if (name == null) return null;
        // Unlike Bukkit, the name is trimmed and the prefix matched in any case, and non-word
        // characters are kept rather than stripped.
        String n = name.trim();
        if (n.toLowerCase(Locale.ROOT).startsWith("minecraft:")) n = n.substring(10);
        return getMaterial(n.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
    }
}
