// Stand-in for Minecraft (blaze3d): the GPU command encoder; copies run at once on the pixel arrays.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public class CommandEncoder {
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel,
                                     int destX, int destY, int sourceX, int sourceY, int width, int height) {
        // mipLevel is ignored, because every texture has one level here.
        int sw = source.getWidth(0), sh = source.getHeight(0);
        int dw = destination.getWidth(0), dh = destination.getHeight(0);
        if (sourceX < 0 || sourceY < 0 || sourceX + width > sw || sourceY + height > sh
                || destX < 0 || destY < 0 || destX + width > dw || destY + height > dh) {
            throw new IllegalArgumentException("Copy region is outside a texture");
        }
        int[] from = source.pixels();
        int[] to = destination.pixels();
        for (int y = 0; y < height; y++) {
            System.arraycopy(from, (sourceY + y) * sw + sourceX, to, (destY + y) * dw + destX, width);
        }
    }
}
