// Stand-in for Minecraft: read access to a paletted cube of values.
package net.minecraft.world.level.chunk;

/**
 * Only get is declared here, whereas Minecraft's interface also offers counting, copying and
 * serialization.
 */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);
}
