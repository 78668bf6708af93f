package com.vellania.minecraft.icons;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Pure-Java renderer for a resolved item ({@link ItemModels}): a flat icon for
 * sprites, an isometric cube for block models, drawn at {@link #SIZE} px with
 * nearest-neighbour, and encoded as PNG. Cube faces get fixed up/left/right
 * shades — no lighting math, no game renderer, no OpenGL.
 *
 * <p>A flat layer that fails to load simply drops out of the composite; an
 * item with no readable layer, or a cube with a missing face, renders to null
 * (→ no icon).
 */
public final class IconRenderer {
    /** Icon width and height in pixels. */
    public static final int SIZE = 32;

    private IconRenderer() {
    }

    /** PNG bytes for the item, or null when nothing usable could be drawn. */
    public static byte[] render(AssetPack pack, ItemModels.Resolved r) {
        // A fresh ARGB canvas starts fully transparent, so whatever is not drawn stays see-through
        // in the PNG.
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            if (r.kind() == ItemModels.Kind.FLAT) {
                boolean any = false;
                for (String path : r.layers()) {
                    BufferedImage tex = load(pack, path);
                    if (tex == null) {
                        continue;
                    }
                    any = true;
                    // Every layer is stretched to the full 32×32 whatever its own size, and later
                    // layers are drawn over earlier ones.
                    g.drawImage(tex, 0, 0, SIZE, SIZE, null);
                }
                if (!any) {
                    return null;
                }
            } else {
                // A CUBE result from ItemModels.resolve always has exactly three layers: top,
                // left, right.
                BufferedImage up = load(pack, r.layers().get(0));
                BufferedImage left = load(pack, r.layers().get(1));
                BufferedImage right = load(pack, r.layers().get(2));
                if (up == null || left == null || right == null) {
                    return null; // a cube with a missing face is not drawn
                }
                // The top stays at full brightness and the sides are darkened to 0.8 and 0.6 so
                // the three faces read as a solid.
                cube(g, shade(up, 1.0), shade(left, 0.8), shade(right, 0.6));
            }
        } finally {
            // Runs on the early null returns too.
            g.dispose();
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(out, "png", bos);
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Isometric cube in the 32×32 box: the top, left and right faces, each
     * mapped onto its parallelogram by an affine transform, 14 px per edge.
     */
    private static void cube(Graphics2D g, BufferedImage up, BufferedImage left, BufferedImage right) {
        // top: u→(14,7) v→(-14,7), origin(16,1)
        g.drawImage(up, new AffineTransform(14.0 / up.getWidth(), 7.0 / up.getWidth(),
                -14.0 / up.getHeight(), 7.0 / up.getHeight(), 16, 1), null);
        // left: u→(14,7), v→(0,14), origin(2,8)
        g.drawImage(left, new AffineTransform(14.0 / left.getWidth(), 7.0 / left.getWidth(),
                0, 14.0 / left.getHeight(), 2, 8), null);
        // right: u→(14,-7), v→(0,14), origin(16,15)
        g.drawImage(right, new AffineTransform(14.0 / right.getWidth(), -7.0 / right.getWidth(),
                0, 14.0 / right.getHeight(), 16, 15), null);
    }

    /** Decode one zip entry; null on any read/decode failure. A stacked
     * animation strip (height = k·width) keeps only its first frame. */
    private static BufferedImage load(AssetPack pack, String path) {
        byte[] bytes = pack.read(path);
        if (bytes == null) {
            return null;
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            // The size limits bound the copies and per-pixel loops below.
            if (img == null || img.getWidth() < 1 || img.getWidth() > 512
                    || img.getHeight() < 1 || img.getHeight() > 8192) {
                return null;
            }
            // Only a tall image whose height is an exact multiple of its width is cut. For
            // example, 16×64 becomes its top 16×16, while 16×16 or 16×40 stay whole.
            if (img.getHeight() > img.getWidth() && img.getHeight() % img.getWidth() == 0) {
                img = img.getSubimage(0, 0, img.getWidth(), img.getWidth());
            }
            // The copy gives a private TYPE_INT_ARGB image. getSubimage shares its pixels with the
            // decoded image, and tint writes in place.
            BufferedImage argb = new BufferedImage(img.getWidth(), img.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = argb.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return tint(argb, path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Fixed RGB tint for biome-coloured block and item textures: grass-likes
     * get the grass colour, most leaves and vines the foliage colour, with own
     * colours for spruce, birch and lily pads. Null means draw as-is.
     */
    static int[] tintFor(String path) {
        // The name is taken from the last path segment. The folder check below is case-sensitive
        // and accepts any namespace, so a mod texture with one of these names is tinted too.
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) {
            name = name.substring(0, name.length() - 4);
        }
        if (!path.contains("/textures/block/") && !path.contains("/textures/item/")) {
            return null;
        }
        return switch (name) {
            case "grass_block_top", "short_grass", "tall_grass_top", "tall_grass_bottom",
                    "fern", "large_fern_top", "large_fern_bottom", "sugar_cane" -> new int[] {0x91, 0xBD, 0x59};
            case "oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
                    "mangrove_leaves", "vine" -> new int[] {0x77, 0xAB, 0x2F};
            case "spruce_leaves" -> new int[] {0x61, 0x99, 0x61};
            case "birch_leaves" -> new int[] {0x80, 0xA7, 0x55};
            case "lily_pad" -> new int[] {0x20, 0x80, 0x30};
            default -> null;
        };
    }

    private static BufferedImage tint(BufferedImage img, String path) {
        int[] tint = tintFor(path);
        if (tint == null) {
            return img;
        }
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                int a = p >>> 24;
                // Multiply, then truncating divide. For example, channel 128 with tint 0x91 (145)
                // gives 128*145/255 = 72. Alpha is kept.
                int r = ((p >> 16) & 0xFF) * tint[0] / 255;
                int g = ((p >> 8) & 0xFF) * tint[1] / 255;
                int b = (p & 0xFF) * tint[2] / 255;
                img.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return img;
    }

    private static BufferedImage shade(BufferedImage img, double f) {
        // Returns the same image uncopied for the top face.
        if (f >= 1.0) {
            return img;
        }
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                int a = p >>> 24;
                // Each channel is scaled and truncated; for example, 200 at 0.8 becomes 160.
                int r = (int) (((p >> 16) & 0xFF) * f);
                int g = (int) (((p >> 8) & 0xFF) * f);
                int b = (int) ((p & 0xFF) * f);
                out.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
            }
        }
        return out;
    }
}
