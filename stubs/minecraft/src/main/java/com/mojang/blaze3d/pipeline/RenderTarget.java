// Stand-in for Minecraft (blaze3d): a frame buffer, its colour held by one ARGB texture.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected GpuTexture colorTexture;

    protected RenderTarget(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(label, width, height);
    }

    public GpuTexture getColorTexture() { return colorTexture; }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        colorTexture = null;
    }
}
