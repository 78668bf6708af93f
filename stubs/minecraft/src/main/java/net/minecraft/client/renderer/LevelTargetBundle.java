// Stand-in for Minecraft: the render targets of a level frame, as frame-graph handles.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

public class LevelTargetBundle {
    /**
     * Holds only main, while Minecraft's bundle also holds translucent, particle, weather and
     * other targets.
     */
    public ResourceHandle<RenderTarget> main;

    public LevelTargetBundle(ResourceHandle<RenderTarget> main) { this.main = main; }
}
