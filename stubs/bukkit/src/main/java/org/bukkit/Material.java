// Stand-in for the Bukkit API: the materials of the stand-in world and its recipes, with map colours.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Only these constants exist, so valueOf throws and matchMaterial gives null for most Bukkit
 * material names.
 */
public enum Material implements Keyed {
    AIR(0, Kind.AIR),
    STONE(0x707070, Kind.SOLID), COBBLESTONE(0x707070, Kind.SOLID), BEDROCK(0x707070, Kind.SOLID),
    DIRT(0x976D4D, Kind.SOLID), GRASS_BLOCK(0x7FB238, Kind.SOLID, "snowy=false"), SAND(0xF7E9A3, Kind.SOLID),
    OAK_LOG(0x8F7748, Kind.SOLID, "axis=y"), OAK_PLANKS(0x8F7748, Kind.SOLID),
    OAK_LEAVES(0x007C00, Kind.SOLID, "distance=1,persistent=false,waterlogged=false"),
    WATER(0x4040FF, Kind.FLUID, "level=0"), LAVA(0xFF0000, Kind.FLUID, "level=0"),
    KELP(0x4040FF, Kind.PLANT), KELP_PLANT(0x4040FF, Kind.FLUID), SEAGRASS(0x4040FF, Kind.PLANT),
    TALL_SEAGRASS(0x4040FF, Kind.FLUID, "half=lower"), BUBBLE_COLUMN(0x4040FF, Kind.FLUID, "drag=true"),
    NETHERRACK(0x700200, Kind.SOLID), END_STONE(0xF7E9A3, Kind.SOLID), IRON_ORE(0x707070, Kind.SOLID),
    CRAFTING_TABLE(0x8F7748, Kind.SOLID), STONE_SLAB(0x707070, Kind.SOLID, "type=bottom,waterlogged=false"),
    TORCH(0, Kind.PLANT), GRAY_STAINED_GLASS_PANE(0x4C4C4C, Kind.SOLID), BLACK_STAINED_GLASS_PANE(0x191919, Kind.SOLID),
    RED_CONCRETE(0x993333, Kind.SOLID), YELLOW_CONCRETE(0xE5E533, Kind.SOLID), LIME_CONCRETE(0x7FCC19, Kind.SOLID),
    RAW_IRON, IRON_INGOT, COAL, STICK, DIAMOND, NETHERITE_INGOT, NETHERITE_UPGRADE_SMITHING_TEMPLATE,
    BEEF, COOKED_BEEF, CLOCK, LIME_DYE, GRAY_DYE,
    DIAMOND_SWORD(1), NETHERITE_SWORD(1), ENDER_PEARL(16);

    private enum Kind { AIR, SOLID, PLANT, FLUID, ITEM }

    private final int mapColor;
    private final Kind kind;
    private final String properties;
    private final int maxStack;

    Material(int mapColor, Kind kind, String properties) {
        this.mapColor = mapColor;
        this.kind = kind;
        this.properties = properties;
        this.maxStack = 64;
    }

    Material(int mapColor, Kind kind) { this(mapColor, kind, ""); }

    Material(int maxStack) {
        this.mapColor = 0;
        this.kind = Kind.ITEM;
        this.properties = "";
        this.maxStack = maxStack;
    }

    Material() { this(64); }

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public boolean isAir() { return kind == Kind.AIR; }

    /** Fluids and the plant parts that only grow in the world have no item. */
    public boolean isItem() { return kind != Kind.AIR && kind != Kind.FLUID; }

    public boolean isBlock() { return kind != Kind.ITEM; }

    public boolean isSolid() { return kind == Kind.SOLID; }

    public boolean isLegacy() { return false; }

    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return new BlockData(this);
    }

    /** Stand-in only: the colour this block has on a map. */
    public int mapColor() { return mapColor; }

    /** Stand-in only: the block state properties, "" when it has none. */
    public String properties() { return properties; }

    /** "diamond", "DIAMOND" or "minecraft:diamond"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit's matchMaterial, spaces are not turned into underscores here and other
        // symbols are not stripped.
        String n = name.toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
