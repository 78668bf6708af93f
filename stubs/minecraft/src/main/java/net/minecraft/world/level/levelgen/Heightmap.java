// Stand-in for Minecraft: per-column heights of a chunk.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    /**
     * Minecraft also has OCEAN_FLOOR, MOTION_BLOCKING_NO_LEAVES and two worldgen types.
     */
    public enum Types {
        /** The first y above the highest block that is not air (solid, leaves or fluid). */
        MOTION_BLOCKING,
        /** The same as MOTION_BLOCKING in the stand-in world, which has no see-through plants. */
        WORLD_SURFACE
    }
}
