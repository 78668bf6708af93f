// Stand-in for the Bukkit API: a read-only view of one chunk; x and z are 0-15 within it.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

public final class ChunkSnapshot {
    private final World world;
    private final int bx;
    private final int bz;

    ChunkSnapshot(World world, int cx, int cz) {
        this.world = world;
        this.bx = cx * 16;
        this.bz = cz * 16;
    }

    public Material getBlockType(int x, int y, int z) { return world.blockAt(bx + x, y, bz + z); }

    public BlockData getBlockData(int x, int y, int z) { return getBlockType(x, y, z).createBlockData(); }

    public int getHighestBlockYAt(int x, int z) { return world.getHighestBlockYAt(bx + x, bz + z); }

    /** Full sky light above the column's top block (none in the nether), dark below it. */
    public int getBlockSkyLight(int x, int y, int z) {
        return world.getEnvironment() != World.Environment.NETHER && y > getHighestBlockYAt(x, z) ? 15 : 0;
    }

    public int getBlockEmittedLight(int x, int y, int z) {
        // Only a block's own glow, not light spread from nearby blocks as Bukkit stores it.
        Material m = getBlockType(x, y, z);
        return m == Material.LAVA ? 15 : m == Material.TORCH ? 14 : 0;
    }

    /**
     * y is unused here; Bukkit keeps biomes per height.
     */
    public Biome getBiome(int x, int y, int z) { return world.biomeAt(bx + x, bz + z); }
}
