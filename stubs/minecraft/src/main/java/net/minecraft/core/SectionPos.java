// Stand-in for Minecraft: the position of a 16x16x16 chunk section, in section units.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static int posToSectionCoord(double coord) { return (int) Math.floor(coord) >> 4; }

    /** The three section coordinates packed in one long: x 22 bits, z 22 bits, y 20 bits. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
