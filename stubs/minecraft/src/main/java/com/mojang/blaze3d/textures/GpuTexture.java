// Stand-in for Minecraft (blaze3d): a texture, here a plain ARGB pixel array in memory.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private final String label;
    private final int width;
    private final int height;
    private int[] pixels;

    public GpuTexture(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public String getLabel() { return label; }

    /**
     * Any mip level gives the full size here; Minecraft halves it per level.
     */
    public int getWidth(int mipLevel) { return width; }

    public int getHeight(int mipLevel) { return height; }

    /** The pixels, row by row, ARGB. */
    public int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Texture " + label + " was closed");
        return pixels;
    }

    public boolean isClosed() { return pixels == null; }

    public void close() { pixels = null; }
}
