// Stand-in for Minecraft (blaze3d): the graphics device.
package com.mojang.blaze3d.systems;

public class GpuDevice {
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
}
