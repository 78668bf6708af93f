// Stand-in for Minecraft: a 16-wide column of sections, with its heightmap and light.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    /** First free y above the highest non-air block, per column (z * 16 + x). */
    private final int[] heights = new int[256];
    private final DataLayer[] sky;
    private final DataLayer[] block;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        this.level = level;
        this.pos = pos;
        int n = level.getSectionsCount();
        this.sections = new LevelChunkSection[n];
        for (int i = 0; i < n; i++) sections[i] = new LevelChunkSection(Blocks.AIR.defaultBlockState(), biome);
        this.sky = new DataLayer[n];
        this.block = new DataLayer[n];
    }

    public Level getLevel() { return level; }

    public ChunkPos getPos() { return pos; }

    @Override public int getHeight() { return level.getHeight(); }

    @Override public int getMinY() { return level.getMinY(); }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    public int getSectionYFromSectionIndex(int index) { return getMinSectionY() + index; }

    @Override
    public BlockState getBlockState(BlockPos p) {
        int i = getSectionIndex(p.getY());
        if (i < 0 || i >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Sets a block (x and z are taken within the chunk); the heightmap and light follow with {@link #relight}. */
    public void setBlockState(int x, int y, int z, BlockState s) {
        int i = getSectionIndex(y);
        if (i >= 0 && i < sections.length) sections[i].setBlockState(x & 15, y & 15, z & 15, s);
    }

    /**
     * The type is ignored and one array serves both types, whereas Minecraft keeps a separate
     * heightmap for each type.
     */
    public int getHeight(Heightmap.Types type, int x, int z) { return heights[(z & 15) * 16 + (x & 15)]; }

    /**
     * The stub stores light in the chunk itself, whereas in Minecraft the light engine holds the
     * DataLayers.
     */
    public DataLayer getLightLayer(LightLayer layer, int sectionY) {
        int i = sectionY - getMinSectionY();
        if (i < 0 || i >= sections.length) return null;
        return layer == LightLayer.SKY ? sky[i] : block[i];
    }

    /**
     * Recomputes the heightmap and sky light column by column: full light down to the highest
     * block, one level less through each see-through block (water, leaves), none under an opaque
     * one. The stand-in world has no light-giving blocks, so block light stays empty.
     */
    public void relight(boolean hasSky) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) sky[i] = hasSky ? new DataLayer() : null;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int top = getMinY();
                int light = 15;
                for (int y = getMaxY(); y >= getMinY(); y--) {
                    BlockState s = getBlockState(p.set(x, y, z));
                    if (!s.isAir() && top == getMinY()) top = y + 1;
                    if (!s.isAir()) light = s.canOcclude() ? 0 : Math.max(0, light - 1);
                    // Light here only falls straight down a column, whereas Minecraft's engine
                    // also spreads it sideways and so lights blocks under overhangs.
                    if (hasSky && light > 0) sky[getSectionIndex(y)].set(x, y & 15, z, light);
                }
                heights[z * 16 + x] = top;
            }
        }
    }
}
