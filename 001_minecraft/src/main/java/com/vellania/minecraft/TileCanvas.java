package com.vellania.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * One 128x128 map tile: an 8x8 grid of 16x16 chunks drawn into a single
 * in-memory image and written as one PNG. Tiles are aligned to
 * floor(chunk / 8).
 */
public final class TileCanvas {

    public static final int SIZE = 128;
    public static final int CHUNK = 16;
    public static final int CHUNKS_PER_TILE = 8;

    public final int tx;
    public final int tz;

    private final int[] px = new int[SIZE * SIZE];

    public TileCanvas(int tx, int tz) {
        this.tx = tx;
        this.tz = tz;
    }

    /** The tile a chunk coordinate falls in. */
    public static int tileOfChunk(int chunk) {
        // floorDiv rounds toward negative infinity: chunk -1 is in tile -1 and chunk -9 in tile
        // -2, where plain division would put -1 in tile 0.
        return Math.floorDiv(chunk, CHUNKS_PER_TILE);
    }

    /** Draws one chunk's 256 pixels (16x16, x fastest, ARGB) into its place. */
    public void setChunk(int cx, int cz, int[] argb) {
        // Without this check a chunk from another tile would be wrapped into this one by floorMod.
        if (tileOfChunk(cx) != tx || tileOfChunk(cz) != tz) {
            throw new IllegalArgumentException(
                    "chunk " + cx + "," + cz + " is not in tile " + tx + "," + tz);
        }
        if (argb.length != CHUNK * CHUNK) {
            throw new IllegalArgumentException("a chunk is " + CHUNK + " x " + CHUNK + " pixels");
        }
        // floorMod keeps the slot in 0..7 for negative chunks: cx=-1 gives slot 7, so ox=112.
        int ox = Math.floorMod(cx, CHUNKS_PER_TILE) * CHUNK;
        int oz = Math.floorMod(cz, CHUNKS_PER_TILE) * CHUNK;
        for (int z = 0; z < CHUNK; z++) {
            // Row z of the chunk goes to tile row oz+z, starting at column ox.
            System.arraycopy(argb, z * CHUNK, px, (oz + z) * SIZE + ox, CHUNK);
        }
    }

    /** A single pixel. */
    public int pixel(int x, int z) {
        // x and z must be in 0..127.
        return px[z * SIZE + x];
    }

    /** True when every pixel is fully transparent. */
    public boolean isEmpty() {
        for (int p : px) {
            // Only alpha counts: a pixel with colour bits but zero alpha is still empty.
            if (p >>> 24 != 0) {
                return false;
            }
        }
        return true;
    }

    /** The tile as an ARGB PNG. */
    public byte[] toPng() throws IOException {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        // The scan width is SIZE because px holds rows back to back with no padding.
        img.setRGB(0, 0, SIZE, SIZE, px, 0, SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
        if (!ImageIO.write(img, "png", out)) {
            throw new IOException("no PNG writer");
        }
        return out.toByteArray();
    }

    /** Loads an existing tile (PNG) so new chunks can be merged into it. */
    public static TileCanvas fromPng(int tx, int tz, byte[] png) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        if (img == null || img.getWidth() != SIZE || img.getHeight() != SIZE) {
            throw new IOException("not a " + SIZE + "x" + SIZE + " PNG tile");
        }
        TileCanvas c = new TileCanvas(tx, tz);
        // getRGB converts any PNG colour type to ARGB while filling px directly; tx and tz come
        // from the caller, since the PNG carries no coordinates.
        img.getRGB(0, 0, SIZE, SIZE, c.px, 0, SIZE);
        return c;
    }
}
