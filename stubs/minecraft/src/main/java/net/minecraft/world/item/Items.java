// Stand-in for Minecraft: a handful of items (the world's blocks, a few materials and the trade window's decorations).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;

public final class Items {
    private Items() {}

    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item COBBLESTONE = register("cobblestone", 64);
    public static final Item STONE_BRICKS = register("stone_bricks", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item GRASS_BLOCK = register("grass_block", 64);
    public static final Item SAND = register("sand", 64);
    public static final Item OAK_LOG = register("oak_log", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);
    public static final Item BIRCH_PLANKS = register("birch_planks", 64);
    public static final Item STICK = register("stick", 64);
    public static final Item CRAFTING_TABLE = register("crafting_table", 64);
    public static final Item RAW_IRON = register("raw_iron", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item WHEAT = register("wheat", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item WATER_BUCKET = register("water_bucket", 1);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item CLOCK = register("clock", 64);
    public static final Item BLACK_STAINED_GLASS_PANE = register("black_stained_glass_pane", 64);
    public static final Item GRAY_STAINED_GLASS_PANE = register("gray_stained_glass_pane", 64);
    public static final Item RED_CONCRETE = register("red_concrete", 64);
    public static final Item YELLOW_CONCRETE = register("yellow_concrete", 64);
    public static final Item LIME_CONCRETE = register("lime_concrete", 64);
    public static final Item LIME_DYE = register("lime_dye", 64);
    public static final Item GRAY_DYE = register("gray_dye", 64);

    static {
        // Binds tag members in code, while Minecraft fills item tags from data packs when it
        // loads, with more planks and logs than these.
        BuiltInRegistries.ITEM.bind(ItemTags.PLANKS, OAK_PLANKS, BIRCH_PLANKS);
        BuiltInRegistries.ITEM.bind(ItemTags.LOGS, OAK_LOG);
    }

    private static Item register(String id, int maxStack) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(id), new Item(maxStack));
    }

    /** Loads this class, which registers its items. */
    public static void bootstrap() {}
}
