// Stand-in for Minecraft: what kind of dimension a level is.
package net.minecraft.world.level.dimension;

/**
 * Minecraft's record has many more components, such as hasCeiling and logicalHeight.
 */
public record DimensionType(boolean hasSkyLight, int minY, int height) {}
