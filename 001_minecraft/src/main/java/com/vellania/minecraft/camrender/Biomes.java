/*
 * Turns a biome id string into tint colours for grass, foliage and water. A static table, filled
 * once when the class loads, maps "minecraft:"-prefixed ids to a temperature, downfall and
 * water-colour triple. Unknown or null ids fall back to the plains entry. Grass and foliage first
 * return fixed colours for a few ids, then sample a caller-supplied colour map at coordinates
 * derived from the climate, or use a constant green when no map is given.
 */
package com.vellania.minecraft.camrender;

import java.util.HashMap;
import java.util.Map;

/**
 * Biome-dependent tinting approximated from an embedded table of biome ids to temperature,
 * downfall and water colour, plus grass and foliage colour maps supplied by the caller, so
 * biome-dependent parts render in colours close to vanilla.
 */
final class Biomes {
    private Biomes() {}

    /**
     * Temperature and downfall select the colour-map coordinate; water is a packed 0xRRGGBB colour
     * used as is.
     */
    record Climate(float temperature, float downfall, int water) {}

    private static final int WATER = 0x3f76e4;
    private static final Map<String, Climate> CLIMATE = new HashMap<>();

    private static void put(float t, float d, int water, String... names) {
        // A name passed twice keeps the values from the later call, because HashMap.put replaces
        // the earlier entry.
        for (String n : names) CLIMATE.put("minecraft:" + n, new Climate(t, d, water));
    }

    static {
        put(0.8f, 0.4f, WATER, "plains", "sunflower_plains", "beach", "dripstone_caves", "deep_dark");
        put(0.0f, 0.5f, WATER, "snowy_plains", "ice_spikes");
        put(2.0f, 0.0f, WATER, "desert", "savanna", "savanna_plateau", "windswept_savanna", "badlands",
                "eroded_badlands", "wooded_badlands", "nether_wastes", "soul_sand_valley",
                "crimson_forest", "warped_forest", "basalt_deltas");
        put(0.8f, 0.9f, 0x617b64, "swamp");
        put(0.8f, 0.9f, 0x3a7a6a, "mangrove_swamp");
        put(0.7f, 0.8f, WATER, "forest", "flower_forest", "dark_forest");
        put(0.7f, 0.8f, 0x76889d, "pale_garden");
        put(0.6f, 0.6f, WATER, "birch_forest", "old_growth_birch_forest");
        put(0.3f, 0.8f, WATER, "old_growth_pine_taiga");
        put(0.25f, 0.8f, WATER, "old_growth_spruce_taiga", "taiga");
        put(-0.5f, 0.4f, 0x3d57d6, "snowy_taiga");
        put(0.2f, 0.3f, WATER, "windswept_hills", "windswept_gravelly_hills", "windswept_forest", "stony_shore");
        put(0.95f, 0.9f, WATER, "jungle", "bamboo_jungle");
        put(0.95f, 0.8f, WATER, "sparse_jungle");
        put(0.5f, 0.8f, 0x0e4ecf, "meadow");
        put(0.5f, 0.8f, 0x5db7ef, "cherry_grove");
        put(-0.2f, 0.8f, WATER, "grove");
        put(-0.3f, 0.9f, WATER, "snowy_slopes");
        put(-0.7f, 0.9f, WATER, "frozen_peaks", "jagged_peaks");
        put(1.0f, 0.3f, WATER, "stony_peaks");
        put(0.5f, 0.5f, WATER, "river", "ocean", "deep_ocean", "lush_caves", "the_end",
                "end_highlands", "end_midlands", "small_end_islands", "end_barrens", "the_void");
        put(0.0f, 0.5f, 0x3938c9, "frozen_river", "frozen_ocean");
        put(0.5f, 0.5f, 0x3938c9, "deep_frozen_ocean");
        put(0.05f, 0.3f, 0x3d57d6, "snowy_beach");
        put(0.5f, 0.5f, 0x43d5ee, "warm_ocean");
        put(0.5f, 0.5f, 0x45adf2, "lukewarm_ocean", "deep_lukewarm_ocean");
        put(0.5f, 0.5f, 0x3d57d6, "cold_ocean", "deep_cold_ocean");
        put(0.9f, 1.0f, WATER, "mushroom_fields");
    }

    static Climate climate(String biome) {
        Climate c = biome == null ? null : CLIMATE.get(biome);
        // Null ids, ids not in the table and ids without the "minecraft:" prefix all get the
        // plains climate, so callers never receive null.
        return c != null ? c : CLIMATE.get("minecraft:plains");
    }

    /** Colour-map value for a climate: the map sampled at the clamped temperature/downfall coordinates. */
    static int colormap(int[] map, Climate c) {
        float t = Math.max(0f, Math.min(1f, c.temperature()));
        // Downfall is scaled by temperature, so j is never less than i. Example for plains (0.8,
        // 0.4): d = 0.32, i = (int)(0.2*255) = 51, j = (int)(0.68*255) = 173, index 173*256+51 =
        // 44339.
        float d = Math.max(0f, Math.min(1f, c.downfall())) * t;
        int i = (int) ((1f - t) * 255f);
        int j = (int) ((1f - d) * 255f);
        // Indices reach up to 255*256+255 = 65535, so the map needs 65536 entries; the mask drops
        // any alpha byte.
        return map[j * 256 + i] & 0xffffff;
    }

    /** Fixed colours for biomes the colour map doesn't cover, otherwise the map value. */
    static int grass(String biome, int[] grassMap) {
        // These ids return before the map is consulted, so a null map never matters for them.
        if (biome != null) switch (biome) {
            case "minecraft:swamp", "minecraft:mangrove_swamp" -> { return 0x6a7039; }
            case "minecraft:badlands", "minecraft:eroded_badlands", "minecraft:wooded_badlands" -> { return 0x90814d; }
            case "minecraft:cherry_grove" -> { return 0xb6db61; }
            case "minecraft:pale_garden" -> { return 0x778272; }
            default -> { }
        }
        int c = grassMap == null ? 0x91bd59 : colormap(grassMap, climate(biome));
        // Dark forest grass is averaged with a fixed dark green.
        if ("minecraft:dark_forest".equals(biome)) c = (c & 0xfefefe) + 0x28340a >> 1;
        return c;
    }

    static int foliage(String biome, int[] foliageMap) {
        if (biome != null) switch (biome) {
            case "minecraft:swamp" -> { return 0x6a7039; }
            case "minecraft:mangrove_swamp" -> { return 0x8db127; }
            case "minecraft:badlands", "minecraft:eroded_badlands", "minecraft:wooded_badlands" -> { return 0x9e814d; }
            case "minecraft:cherry_grove" -> { return 0xb6db61; }
            case "minecraft:pale_garden" -> { return 0x878d76; }
            default -> { }
        }
        return foliageMap == null ? 0x77ab2f : colormap(foliageMap, climate(biome));
    }

    static int water(String biome) {
        // Never null, because climate always returns at least the plains entry.
        return climate(biome).water();
    }
}
