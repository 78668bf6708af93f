package com.vellania.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Cuts a player's head out of their Minecraft skin: the 8x8 face region, with
 * the hat layer composited over it, written back as an opaque 8x8 PNG.
 *
 * <p>Modern skins are 64x64 with the head at (8,8) and the hat at (40,8).
 * Legacy skins are 64x32; their hat area is only used as an overlay when it is
 * not completely opaque (see {@link #legacyHatIsOpaque}).
 */
public final class SkinHead {

    public static final int SIZE = 8;

    private SkinHead() {
    }

    /** The only texture path accepted, on the Mojang texture host. */
    private static final Pattern TEXTURE_PATH = Pattern.compile("^/texture/[0-9a-f]{1,128}$");

    /** Whether a reported skin texture is a Mojang texture URL we may fetch. */
    public static boolean isAllowedSkinUrl(String url) {
        return normalize(url) != null;
    }

    /**
     * The canonical form of an allowed skin URL, or null for anything else.
     *
     * <p>Rebuilt from host + path, so the query, the user-info, the port and the
     * fragment never reach the result.
     */
    public static String normalize(String url) {
        // The length cap refuses oversized input before any parsing.
        if (url == null || url.length() > 300) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, caught below as not
            // allowed.
            URI u = URI.create(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            // Both schemes pass, but the result is always https. The host match ignores case, any
            // explicit port (even 443) is refused, and the path must be lowercase hex.
            boolean ok = (scheme.equals("https") || scheme.equals("http"))
                    && "textures.minecraft.net".equals(u.getHost() == null ? null : u.getHost().toLowerCase(Locale.ROOT))
                    && u.getPort() == -1
                    && u.getUserInfo() == null
                    && u.getRawQuery() == null
                    && u.getRawPath() != null
                    && TEXTURE_PATH.matcher(u.getRawPath()).matches();
            return ok ? "https://textures.minecraft.net" + u.getRawPath() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The cropped 8x8 head as PNG bytes, from a full skin PNG. */
    public static byte[] face(byte[] skinPng) throws IOException {
        // ImageIO.read returns null for data no reader recognizes, which the null check treats as
        // not a skin.
        BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinPng));
        if (skin == null
                || skin.getWidth() != 64
                || (skin.getHeight() != 64 && skin.getHeight() != 32)) {
            throw new IOException("not a 64x64 or 64x32 skin");
        }
        // 64x64 always has a hat layer; on 64x32 a fully opaque hat area is not one.
        boolean hat = skin.getHeight() != 32 || !legacyHatIsOpaque(skin);
        BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Opaque, whatever the source alpha.
                int base = 0xFF000000 | skin.getRGB(8 + x, 8 + y);
                // The head starts at (8,8) and the hat at (40,8), so both are read from the same
                // row.
                out.setRGB(x, y, hat ? over(skin.getRGB(40 + x, 8 + y), base) : base);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream(256);
        // ImageIO.write returns false instead of throwing when no PNG writer is found.
        if (!ImageIO.write(out, "png", png)) {
            throw new IOException("no PNG writer");
        }
        return png.toByteArray();
    }

    /**
     * Whether every pixel of the 64x32 hat area, (32,0) to (64,32), has an
     * alpha of at least 128.
     */
    static boolean legacyHatIsOpaque(BufferedImage skin) {
        // Scans the whole 32x32 region right of the body, not only the 8x8 hat face; a single
        // pixel with alpha below 128 makes it count as a real overlay.
        for (int y = 0; y < 32; y++) {
            for (int x = 32; x < 64; x++) {
                if (skin.getRGB(x, y) >>> 24 < 0x80) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Standard "over" compositing of an ARGB pixel onto an opaque one. */
    static int over(int top, int bottom) {
        int a = top >>> 24;
        // Alpha 0 and 255 are returned as they are, skipping the division.
        if (a == 0) {
            return bottom;
        }
        if (a == 255) {
            return top;
        }
        int r = blend(top >> 16 & 0xFF, bottom >> 16 & 0xFF, a);
        int g = blend(top >> 8 & 0xFF, bottom >> 8 & 0xFF, a);
        int b = blend(top & 0xFF, bottom & 0xFF, a);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static int blend(int t, int b, int a) {
        // Integer weighted mean that truncates: t=255, b=0, a=128 gives 32640/255 = 128.
        return (t * a + b * (255 - a)) / 255;
    }
}
