package com.vellania.minecraft.paper;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;

/**
 * Draws one chunk from a snapshot: each column's top block in its map colour,
 * shaded against the column to its north, and water tinted by its depth.
 *
 * <p>In the nether the walk starts at a fixed height instead of the highest block,
 * and takes the first block that is not air below it.
 */
final class ChunkRenderer {

  /** Height a nether column's walk starts from. */
  static final int NETHER_SLICE_Y = 70;

  /**
   * Integer.MIN_VALUE is never a real block height, so it can mark "no height known".
   */
  static final int UNKNOWN = Integer.MIN_VALUE;

  private ChunkRenderer() {}

  /** The colour water is drawn in, darkened by its depth. */
  private static final int WATER_RGB = 0x4040FF;

  /** Where the blue stops getting any deeper. */
  private static final int MAX_WATER_DEPTH = 12;

  /**
   * Fills {@code out} (index {@code z * 16 + x}) with this chunk's pixels.
   * {@code northY} holds, per x, the surface height of the row just north of the
   * chunk, {@link #UNKNOWN} where there is none. A column with no block at or
   * above {@code minY} is left transparent.
   */
  static void render(
      ChunkSnapshot s,
      int[] northY,
      int minY,
      boolean nether,
      int[] out) {
    // All surfaces are found first, so each column can be shaded against the one north of it in
    // the same chunk.
    int[] top = new int[16 * 16];
    for (int z = 0; z < 16; z++) {
      for (int x = 0; x < 16; x++) {
        top[z * 16 + x] = surface(s, x, z, minY, nether);
      }
    }
    for (int z = 0; z < 16; z++) {
      for (int x = 0; x < 16; x++) {
        int y = top[z * 16 + x];
        if (y < minY) {
          // Zero is fully transparent ARGB.
          out[z * 16 + x] = 0;
          continue;
        }
        Material m = s.getBlockType(x, y, z);
        if (isWater(m)) {
          // Count the water below the surface, up to MAX_WATER_DEPTH.
          int depth = 0;
          // The surface block counts too, so a single water block has depth 1. The product 0.55 *
          // depth is a double before dividing: depth 6 gives 0.725 and depth 12 gives 0.45.
          for (int yy = y; yy >= minY && depth < MAX_WATER_DEPTH && isWater(s.getBlockType(x, yy, z));
              yy--) {
            depth++;
          }
          out[z * 16 + x] =
              0xFF000000 | scale(WATER_RGB, 1.0 - 0.55 * depth / MAX_WATER_DEPTH);
          continue;
        }
        // Higher than the column to the north is lit, level is medium, lower is dark.
        // The nether's top row and an unknown neighbour count as level.
        int north = z > 0 ? top[(z - 1) * 16 + x] : nether ? UNKNOWN : northY[x];
        // 220/255 is about 0.86 and 180/255 is about 0.71 of full brightness.
        double shade =
            north == UNKNOWN
                ? 220.0 / 255
                : y > north ? 1.0 : y == north ? 220.0 / 255 : 180.0 / 255;
        int rgb = s.getBlockData(x, y, z).getMapColor().asRGB();
        out[z * 16 + x] = 0xFF000000 | scale(rgb, shade);
      }
    }
  }

  /**
   * The highest block that is not air at or below the start height: {@link
   * #NETHER_SLICE_Y} in the nether, the highest block otherwise. Below {@code minY}
   * when there is none.
   */
  static int surface(ChunkSnapshot s, int x, int z, int minY, boolean nether) {
    int y = nether ? NETHER_SLICE_Y : s.getHighestBlockYAt(x, z);
    while (y >= minY && s.getBlockType(x, y, z).isAir()) {
      y--;
    }
    return y;
  }

  /** Water, and the plants and columns that only stand in it, all drawn as water. */
  static boolean isWater(Material m) {
    return m == Material.WATER
        || m == Material.KELP
        || m == Material.KELP_PLANT
        || m == Material.SEAGRASS
        || m == Material.TALL_SEAGRASS
        || m == Material.BUBBLE_COLUMN;
  }

  /**
   * Alpha is dropped; callers add 0xFF000000. Each channel is scaled and clipped to 255: 0x4040FF
   * at 0.45 gives 0x1C1C72.
   */
  static int scale(int rgb, double f) {
    int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * f);
    int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * f);
    int b = (int) Math.min(255, (rgb & 0xFF) * f);
    return (r << 16) | (g << 8) | b;
  }
}
