// Stand-in for Minecraft: the build-height range of a level or chunk.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    /** The highest y a block can be at. */
    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default int getMinSectionY() { return getMinY() >> 4; }

    default int getMaxSectionY() { return getMaxY() >> 4; }

    default int getSectionsCount() { return getHeight() >> 4; }

    default int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }
}
