// Stand-in for Fabric API: what a world-render event is told about the frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.minecraft.client.Camera;

public interface WorldRenderContext {
    Camera camera();
}
