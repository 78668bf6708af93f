// Stand-in for the Bukkit API: a 16x16 column of the world.
package org.bukkit;

public final class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    /** The stand-in's worlds never change once made, so a snapshot reads the world's blocks directly. */
    public ChunkSnapshot getChunkSnapshot(boolean highestBlocks, boolean biomes, boolean rawBiome) {
        // The flags are ignored here; in Bukkit they choose whether heights and biomes are copied.
        return new ChunkSnapshot(world, x, z);
    }
}
