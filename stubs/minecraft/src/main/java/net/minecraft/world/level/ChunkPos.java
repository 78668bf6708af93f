// Stand-in for Minecraft: a chunk's position, in chunk units.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    /**
     * Puts x in the high 32 bits, while Minecraft packs x low and z high.
     */
    public long toLong() { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
