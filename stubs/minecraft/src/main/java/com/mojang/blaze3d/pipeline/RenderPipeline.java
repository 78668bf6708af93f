// Stand-in for Minecraft (blaze3d): a named way of drawing.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
