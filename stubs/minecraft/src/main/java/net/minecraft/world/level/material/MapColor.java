// Stand-in for Minecraft: the colour a block shows on maps (the stand-in's own palette).
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0x000000);
    public static final MapColor GRASS = new MapColor(1, 0x6FA63A);
    public static final MapColor SAND = new MapColor(2, 0xE6D9A0);
    /**
     * Minecraft's STONE is id 11 and its WATER is id 12, and the ids and colours here follow
     * neither.
     */
    public static final MapColor STONE = new MapColor(3, 0x777777);
    public static final MapColor DIRT = new MapColor(4, 0x8C6642);
    public static final MapColor WOOD = new MapColor(5, 0x7A5B35);
    public static final MapColor PLANT = new MapColor(6, 0x2F7A22);
    public static final MapColor WATER = new MapColor(7, 0x3A4FD0);
    public static final MapColor DEEPSLATE = new MapColor(8, 0x505050);
    public static final MapColor NETHER = new MapColor(9, 0x7A2323);
    public static final MapColor END_STONE = new MapColor(10, 0xDCD9A2);

    public final int id;
    /** 0xRRGGBB. */
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
