// Stand-in for Minecraft: one section's light levels, 0 to 15, four bits per block.
package net.minecraft.world.level.chunk;

public final class DataLayer {
    private final byte[] data;

    public DataLayer() { this(new byte[2048]); }

    private DataLayer(byte[] data) { this.data = data; }

    private static int index(int x, int y, int z) { return y << 8 | z << 4 | x; }

    public int get(int x, int y, int z) {
        int i = index(x, y, z);
        return (data[i >> 1] >> ((i & 1) << 2)) & 0xF;
    }

    public void set(int x, int y, int z, int value) {
        int i = index(x, y, z);
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) ((data[i >> 1] & ~(0xF << shift)) | ((value & 0xF) << shift));
    }

    public DataLayer copy() { return new DataLayer(data.clone()); }
}
