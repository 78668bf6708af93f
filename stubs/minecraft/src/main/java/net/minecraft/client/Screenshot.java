// Stand-in for Minecraft: reads a frame buffer's pixels into an image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {}

    /** The image goes to {@code callback}, which closes it. */
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        int[] px = target.getColorTexture().pixels();
        NativeImage img = new NativeImage(target.width, target.height, false);
        for (int y = 0; y < target.height; y++) {
            for (int x = 0; x < target.width; x++) img.setPixel(x, y, px[y * target.width + x]);
        }
        // The callback runs before this method returns here; Minecraft copies the texture back
        // from the GPU and calls it only once that copy is done.
        callback.accept(img);
    }
}
