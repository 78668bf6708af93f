package com.vellania.minecraft.mojang;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Renders one chunk to a 16x16 top-down image from the blocks' map
 * colors. Water is shaded by its depth, land by the height of the block
 * to the north.
 */
public final class MojangChunkRenderer {
    /** Nether has no sky, render a slice instead of a heightmap. */
    static final int NETHER_SLICE_Y = 70;
    /** Marks a height that is not known. */
    static final int UNKNOWN = Integer.MIN_VALUE;

    /** Water is drawn with depth shading rather than its map color. */
    private static final int WATER_RGB = 0x4040FF;
    /** Depth (blocks) at which water reaches its darkest shade. */
    private static final int MAX_WATER_DEPTH = 12;

    private MojangChunkRenderer() {}

    /**
     * Fills {@code out} (16x16, argb, Z-major then X) with the chunk's
     * topographic image. {@code north} is the neighbouring chunk one step
     * toward -Z (for edge shading), or null when it is not available.
     */
    static void render(final ServerLevel level, final LevelChunk chunk,
                       final LevelChunk north, final boolean nether, final int[] out) {
        final int minY = Mc.minY(level);
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final int baseX = chunk.getPos().getMinBlockX();
        final int baseZ = chunk.getPos().getMinBlockZ();
        // Surface heights are computed for the whole chunk first, so each cell can compare with
        // the row to its north. The order is Z-major, like out.
        final int[] top = new int[256];

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                top[z * 16 + x] = surface(chunk, x, z, minY, nether, pos);
            }
        }
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                final int y = top[z * 16 + x];
                // surface returns minY - 1 when the column is air down to minY. Such cells stay
                // fully transparent (argb 0).
                if (y < minY) {
                    out[z * 16 + x] = 0;
                    continue;
                }
                final BlockState state = chunk.getBlockState(pos.set(x, y, z));
                if (state.getFluidState().is(FluidTags.WATER)) {
                    int depth = 0;
                    // Counts water blocks downward from the surface, stopping at minY or after
                    // MAX_WATER_DEPTH blocks, so depth is 1 to 12. Depth 6 gives f = 1 - 0.55 * 6
                    // / 12 = 0.725, and 12 or more gives 0.45.
                    for (int yy = y; yy >= minY && depth < MAX_WATER_DEPTH
                            && chunk.getBlockState(pos.set(x, yy, z)).getFluidState().is(FluidTags.WATER); yy--) {
                        depth++;
                    }
                    final double f = 1.0 - 0.55 * depth / MAX_WATER_DEPTH;
                    out[z * 16 + x] = 0xFF000000 | scale(WATER_RGB, f);
                    continue;
                }
                // Classic topo shading: compare with the block to the
                // north (the chunk edge row borrows from the neighbour).
                final int northY;
                if (z > 0) {
                    northY = top[(z - 1) * 16 + x];
                } else if (nether || north == null) {
                    northY = UNKNOWN;
                } else {
                    // Row 15 of the north chunk is the row next to this chunk's row 0.
                    northY = surface(north, x, 15, minY, false, pos);
                }
                // Higher than the north cell is drawn at full brightness, the same height or an
                // unknown one at 220/255, and lower at 180/255.
                final double shade = northY == UNKNOWN ? 220.0 / 255.0
                        : y > northY ? 1.0 : y == northY ? 220.0 / 255.0 : 180.0 / 255.0;
                // The heights above use chunk-local x and z, but the map color lookup gets world
                // coordinates.
                final int rgb = state.getMapColor(level, pos.set(baseX + x, y, baseZ + z)).col;
                out[z * 16 + x] = 0xFF000000 | scale(rgb, shade);
            }
        }
    }

    /** Top block of a cell: heightmap for overworld, slice for nether. */
    static int surface(final LevelChunk chunk, final int x, final int z, final int minY,
                       final boolean nether, final BlockPos.MutableBlockPos pos) {
        int y = nether ? NETHER_SLICE_Y
                : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        // In the nether the scan starts at the fixed slice, so it finds the first non-air block at
        // or below NETHER_SLICE_Y. If every block is air, the result is minY - 1.
        while (y >= minY && chunk.getBlockState(pos.set(x, y, z)).isAir()) {
            y--;
        }
        return y;
    }

    /** Scales an 0xRRGGBB color by a factor, clamped per channel. */
    static int scale(final int rgb, final double f) {
        // The clamp only matters for f > 1. The cast truncates, so 0xFF * 0.725 gives 184.
        final int r = (int) Math.min(255, ((rgb >> 16) & 0xFF) * f);
        final int g = (int) Math.min(255, ((rgb >> 8) & 0xFF) * f);
        final int b = (int) Math.min(255, (rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
