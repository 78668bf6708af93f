// Stand-in for Fabric API: world rendering events; END_MAIN runs after the world's main pass each frame.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndMain> END_MAIN = new Event<>();

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
