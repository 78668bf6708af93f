/*
 * Reads the flat world in two ways. MojangChunkRenderer.render turns one chunk into 256 ARGB
 * pixels, and MojangScenes.collect copies chunks into ChunkCopy snapshots, returned through a
 * future that the test waits on for 5 s. render is called on the server thread through rig.on. The
 * expected values are worked out from the known pond, tree and grass heights.
 */
package com.vellania.minecraft.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellania.minecraft.camrender.CamRender;
import com.vellania.minecraft.camrender.ChunkCopy;
import com.vellania.minecraft.camrender.SceneSource;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map renderer and the cam scene copies, reading the stand-in's flat world (pond at 24,20; tree at -6,-6). */
class WorldReadTest {
    @Test
    void chunkColoursShadeWaterByDepthAndLandByTheNorthNeighbour(@TempDir Path dir) {
        try (Rig rig = new Rig(dir)) {
            ServerLevel o = rig.server.overworld();
            int[] px = rig.on(() -> {
                int[] out = new int[256];
                // Chunk (1,0) is passed as the north neighbour so that row 0 can be shaded against
                // it. Pixels are indexed z*16 + x within the chunk, so 4*16+8 is block (24,20).
                // Five blocks deep gives water the factor 1 - 0.55*5/12, about 0.77.
                MojangChunkRenderer.render(o, o.getChunk(1, 1), o.getChunk(1, 0), false, out);
                return out;
            });
            // Pond middle (24, 20): 5 deep.
            assertEquals(0xFF000000 | MojangChunkRenderer.scale(0x4040FF, 1 - 0.55 * 5 / 12), px[4 * 16 + 8]);
            // Grass at the same height as its north neighbour.
            assertEquals(0xFF000000 | MojangChunkRenderer.scale(MapColor.GRASS.col, 220 / 255.0), px[15 * 16]);

            int[] tree = rig.on(() -> {
                int[] out = new int[256];
                // A null north chunk leaves row 0 with no neighbour height, and it gets the same
                // 220/255 shade as level ground. tree[8*16+10] is local x 10, z 8, which is block
                // (-6,-8).
                MojangChunkRenderer.render(o, o.getChunk(-1, -1), null, false, out);
                return out;
            });
            // Leaves at (-6, -8) stand above the grass north of them; grass at (-6, -3) lies below the leaves.
            assertEquals(0xFF000000 | MapColor.PLANT.col, tree[8 * 16 + 10]);
            // 180/255, against 220/255 for equal height, is the shade for a column lower than the
            // one north of it.
            assertEquals(0xFF000000 | MojangChunkRenderer.scale(MapColor.GRASS.col, 180 / 255.0), tree[13 * 16 + 10]);
            // Row 0 without a north chunk: unknown height.
            assertEquals(0xFF000000 | MojangChunkRenderer.scale(MapColor.GRASS.col, 220 / 255.0), tree[0]);

            ServerLevel end = rig.server.getLevel(Level.END);
            int[] air = rig.on(() -> {
                int[] out = new int[256];
                // Where the End chunk has nothing to draw, the pixel stays 0. It has no alpha
                // bits, so it is transparent, not opaque black.
                MojangChunkRenderer.render(end, end.getChunk(10, 10), null, false, out);
                return out;
            });
            assertEquals(0, air[0]);
        }
    }

    @Test
    void sceneCopiesLoadedChunksAsSnapshots(@TempDir Path dir) throws Exception {
        try (Rig rig = new Rig(dir)) {
            CamRender req = new CamRender(CamRender.SERVER, "v", "overworld", 0, 70, 0, 0, 0);
            // Each chunk's x and z are packed into one long. The three chunks are the tree's, the
            // pond's and one far away.
            SceneSource.Scene s = rig.scenes.collect(req, new long[] {
                    SceneSource.pack(-1, -1), SceneSource.pack(1, 1), SceneSource.pack(40, 40)}).get(5, TimeUnit.SECONDS);
            // Chunk 40,40 was never loaded, so it is passed over.
            assertEquals(2, s.chunks().size());
            assertEquals(SceneSource.Kind.OVERWORLD, s.kind());
            assertEquals(-64, s.minY());
            assertEquals(319, s.maxY());
            // get(0) is chunk (-1,-1), since the two copies come back in the order they were asked
            // for.
            ChunkCopy tree = s.chunks().get(0);
            // The level changes afterwards; the copy does not.
            rig.on(() -> {
                rig.server.overworld().getChunk(-1, -1).setBlockState(10, 64, 10, Blocks.AIR.defaultBlockState());
                return null;
            });
            // Still the log, although the block was just set to air in the level: the copy holds
            // its own data.
            Object trunk = tree.state(10, 64, 10);
            assertEquals("minecraft:oak_log[axis=y]", tree.key(trunk));
            assertTrue(tree.solid(trunk));
            assertFalse(tree.solid(tree.state(10, 67, 8)));
            assertEquals(MapColor.GRASS.col, tree.mapColor(tree.state(0, 63, 0)));
            assertEquals("minecraft:air", tree.key(tree.state(0, 100, 0)));
            // Air has no map colour, which reads as -1.
            assertEquals(-1, tree.mapColor(tree.state(0, 100, 0)));
            // Sky light is 15 above the surface and 0 below it. It is also 15 at y 400, past maxY
            // 319.
            assertEquals(15, tree.skyLight(0, 64, 0));
            assertEquals(0, tree.skyLight(0, 62, 0));
            assertEquals(15, tree.skyLight(0, 400, 0));
            assertEquals(0, tree.blockLight(0, 64, 0));
            assertTrue(tree.emptySection(10));
            assertFalse(tree.emptySection(0));
            assertEquals("minecraft:plains", tree.biome(0, 64, 0));
            // The pond chunk reports river, so the biome is read per chunk, not once per level.
            assertEquals("minecraft:river", s.chunks().get(1).biome(8, 60, 4));

            // A dimension name with no level makes the future fail, and the IllegalStateException
            // arrives as the cause of the ExecutionException that get throws.
            ExecutionException e = assertThrows(ExecutionException.class, () -> rig.scenes.collect(
                    new CamRender(CamRender.SERVER, "v", "aether", 0, 70, 0, 0, 0), new long[] {0}).get(5, TimeUnit.SECONDS));
            assertInstanceOf(IllegalStateException.class, e.getCause());
        }
    }
}
