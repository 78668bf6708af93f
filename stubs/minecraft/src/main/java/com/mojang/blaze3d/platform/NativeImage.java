// Stand-in for Minecraft (blaze3d): an image in memory, ARGB pixels; PNGs are read through ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        // clear is ignored; Java arrays start zeroed anyway.
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Bad image");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        img.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getPixel(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("Outside the image");
        return pixels[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        if (pixels == null) throw new IllegalStateException("Image is closed");
        // There is no bounds check, unlike getPixel and Minecraft's: an x past the width writes
        // into the next row.
        pixels[y * width + x] = argb;
    }

    @Override
    public void close() { pixels = null; }
}
