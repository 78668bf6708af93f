// Stand-in for Minecraft: a level's loaded chunks; missing ones are generated when asked for.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkCache {
    private final ServerLevel level;
    private final Long2ObjectOpenHashMap<LevelChunk> loaded = new Long2ObjectOpenHashMap<>();

    ServerChunkCache(ServerLevel level) { this.level = level; }

    /** A chunk that is already loaded, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        synchronized (loaded) {
            return loaded.get(new ChunkPos(x, z).toLong());
        }
    }

    /** The chunk, generated and loaded first if needed. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk c = getChunkNow(x, z);
        if (c != null) return c;
        // Unlike Minecraft, which passes off-thread chunk requests to the server thread,
        // generation runs here on the caller's thread outside the lock; when two callers race,
        // both get whichever chunk was stored first.
        c = level.generate(new ChunkPos(x, z));
        synchronized (loaded) {
            LevelChunk raced = loaded.putIfAbsent(c.getPos().toLong(), c);
            return raced != null ? raced : c;
        }
    }

    public int getLoadedChunksCount() {
        synchronized (loaded) {
            return loaded.size();
        }
    }
}
