// Stand-in for Minecraft (blaze3d): an offscreen frame buffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth) {
        // useDepth is ignored; no depth texture is made.
        super(label, width, height);
    }
}
