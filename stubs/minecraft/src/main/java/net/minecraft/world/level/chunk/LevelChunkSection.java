// Stand-in for Minecraft: a 16x16x16 part of a chunk (block states and biomes).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonAir;

    public LevelChunkSection(BlockState fill, Holder<Biome> biome) {
        this.states = new PalettedContainer<>(16, fill);
        this.biomes = new PalettedContainer<>(4, biome);
        this.nonAir = fill.isAir() ? 0 : 4096;
    }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    /**
     * This returns nothing, whereas Minecraft's returns the previous state and also counts ticking
     * blocks and fluids.
     */
    public void setBlockState(int x, int y, int z, BlockState s) {
        BlockState was = states.get(x, y, z);
        if (was == s) return;
        if (was.isAir()) nonAir++;
        if (s.isAir()) nonAir--;
        states.set(x, y, z, s);
    }

    public void setBiome(int x, int y, int z, Holder<Biome> b) { biomes.set(x, y, z, b); }

    public boolean hasOnlyAir() { return nonAir == 0; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }
}
