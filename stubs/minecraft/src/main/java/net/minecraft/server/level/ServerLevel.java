// Stand-in for Minecraft: a server-side level, generated as a small flat world.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The overworld is grass on dirt on stone over bedrock, surface at y 63, with a pond (5 blocks of
 * water at its middle, on sand) east of spawn and an oak tree north-west of it. The nether is a
 * netherrack floor and ceiling, the end a round end-stone island.
 */
public class ServerLevel extends Level {
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(Biomes.PLAINS, new Biome());
    private static final Holder<Biome> RIVER = new Holder.Reference<>(Biomes.RIVER, new Biome());
    private static final Holder<Biome> NETHER_WASTES = new Holder.Reference<>(Biomes.NETHER_WASTES, new Biome());
    private static final Holder<Biome> THE_END = new Holder.Reference<>(Biomes.THE_END, new Biome());

    /** Pond centre and half sizes (an ellipse). */
    public static final int POND_X = 24, POND_Z = 20, POND_RX = 7, POND_RZ = 5;
    /** Tree trunk column. */
    public static final int TREE_X = -6, TREE_Z = -6;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final LevelLightEngine lightEngine;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, dimension == Level.OVERWORLD ? new DimensionType(true, -64, 384)
                : new DimensionType(false, 0, 256));
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
        this.lightEngine = new LevelLightEngine(chunkSource);
    }

    public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public LevelChunk getChunk(int x, int z) { return chunkSource.getChunk(x, z); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Stand-in only: the weather, clear, rain or thunder. */
    public volatile String weather = "clear";

    public void setDayTime(long time) { dayTime = time; }

    /** One world tick: the clock moves on. */
    public void tick() { dayTime++; }

    /**
     * Unlike Minecraft's noise-based generators, each chunk is filled block by block from the
     * fixed layout in blockAt; over pond columns only the biome cell covering y 60 to 63 becomes
     * river, and every other cell keeps the dimension's base biome.
     */
    LevelChunk generate(ChunkPos pos) {
        Holder<Biome> base = dimension() == Level.NETHER ? NETHER_WASTES : dimension() == Level.END ? THE_END : PLAINS;
        LevelChunk c = new LevelChunk(this, pos, base);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = pos.getMinBlockX() + x, wz = pos.getMinBlockZ() + z;
                for (int y = getMinY(); y <= getMaxY(); y++) {
                    BlockState s = blockAt(wx, y, wz);
                    if (!s.isAir()) c.setBlockState(x, y, z, s);
                }
                if (dimension() == Level.OVERWORLD && pondDepth(wx, wz) > 0) {
                    LevelChunkSection sec = c.getSection(c.getSectionIndex(60));
                    sec.setBiome(x >> 2, (60 & 15) >> 2, z >> 2, RIVER);
                }
            }
        }
        c.relight(dimensionType().hasSkyLight());
        return c;
    }

    /** Water depth of the pond at a column, 0 outside it (2 at the rim, 5 in the middle). */
    static int pondDepth(int x, int z) {
        double dx = (x - POND_X) / (double) POND_RX, dz = (z - POND_Z) / (double) POND_RZ;
        double d = dx * dx + dz * dz;
        return d > 1 ? 0 : 2 + (int) Math.round(3 * (1 - d));
    }

    private BlockState blockAt(int x, int y, int z) {
        if (dimension() == Level.NETHER) {
            if (y == 0 || y == 127) return Blocks.BEDROCK.defaultBlockState();
            return y <= 30 || (y >= 100 && y < 127) ? Blocks.NETHERRACK.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (dimension() == Level.END) {
            return y >= 40 && y <= 55 && x * x + z * z <= 48 * 48 ? Blocks.END_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
        }
        if (y == -64) return Blocks.BEDROCK.defaultBlockState();
        int depth = pondDepth(x, z);
        if (depth > 0 && y <= 63) {
            if (y > 63 - depth) return Blocks.WATER.defaultBlockState();
            if (y > 63 - depth - 2) return Blocks.SAND.defaultBlockState();
        }
        if (y < 60) return Blocks.STONE.defaultBlockState();
        if (y < 63) return Blocks.DIRT.defaultBlockState();
        if (y == 63) return Blocks.GRASS_BLOCK.defaultBlockState();
        // The tree: a 5-high trunk with leaves around its top.
        int tx = Math.abs(x - TREE_X), tz = Math.abs(z - TREE_Z);
        if (tx == 0 && tz == 0 && y <= 68) return Blocks.OAK_LOG.defaultBlockState();
        if (y >= 66 && y <= 67 && tx <= 2 && tz <= 2 && !(tx == 2 && tz == 2)) return Blocks.OAK_LEAVES.defaultBlockState();
        if (y >= 68 && y <= 69 && tx <= 1 && tz <= 1 && !(y == 69 && tx == 1 && tz == 1)) return Blocks.OAK_LEAVES.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }
}
