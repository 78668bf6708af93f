// Stand-in for Minecraft (blaze3d): the render system's device.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
}
