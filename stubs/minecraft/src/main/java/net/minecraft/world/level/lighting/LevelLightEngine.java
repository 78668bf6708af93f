// Stand-in for Minecraft: a level's light, read from its loaded chunks.
package net.minecraft.world.level.lighting;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;

public final class LevelLightEngine {
    private final ServerChunkCache chunks;

    public LevelLightEngine(ServerChunkCache chunks) { this.chunks = chunks; }

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        // This only reads what each chunk's relight stored, whereas Minecraft's engine computes
        // and propagates light itself.
        return pos -> {
            LevelChunk c = chunks.getChunkNow(pos.x(), pos.z());
            return c == null ? null : c.getLightLayer(layer, pos.y());
        };
    }
}
