package com.vellania.minecraft.camrender;

/**
 * One chunk column, copied for drawing. Each loader implements this against
 * its own chunk view.
 */
public interface ChunkCopy {

    /**
     * Chunk coordinates, not block coordinates. draw() takes the min and max over all copies in a
     * scene to size its grid, so every copy widens it.
     */
    int cx();

    int cz();

    /**
     * The block state at a world position. The loader owns its meaning.
     *
     * @param x world x
     * @param y world y
     * @param z world z
     * @return a state for {@link #key}, {@link #mapColor} and {@link #solid}
     */
    Object state(int x, int y, int z);

    /**
     * The state's key.
     *
     * @param state what {@link #state} returned
     * @return the state's key, for looking its look up in {@link BlockLooks}
     */
    String key(Object state);

    /**
     * The block's map colour.
     *
     * @param state what {@link #state} returned
     * @return the map colour
     */
    int mapColor(Object state);

    /**
     * Whether the block is solid.
     *
     * @param state what {@link #state} returned
     * @return whether the block is solid
     */
    boolean solid(Object state);

    /**
     * The sky light at a world position.
     *
     * @param x world x
     * @param y world y
     * @param z world z
     * @return a light level
     */
    int skyLight(int x, int y, int z);

    /**
     * The block light at a world position.
     *
     * @param x world x
     * @param y world y
     * @param z world z
     * @return a light level
     */
    int blockLight(int x, int y, int z);

    /**
     * The biome's key at a world position.
     *
     * @param x world x
     * @param y world y
     * @param z world z
     * @return the biome's key
     */
    String biome(int x, int y, int z);

    /**
     * Whether a section is known to hold no blocks at all, so it may be
     * skipped. The default knows nothing and answers {@code false}.
     *
     * @param sectionY the section's index
     * @return whether the section is known to be empty
     */
    default boolean emptySection(int sectionY) {
        // false claims nothing. A true answer must be certain, because the section may then be
        // skipped.
        return false;
    }
}
