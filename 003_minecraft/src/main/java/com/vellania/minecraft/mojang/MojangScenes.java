/*
 * Gathers copies of loaded chunks for camera-render requests, spreading the work over server
 * ticks. collect may be called from any thread and only enqueues a Job; tick, on the server
 * thread, moves new jobs into a FIFO deque and works on the head job alone. Each tick copies a
 * bounded number of chunks, and the job's future completes with a Scene once every chunk has been
 * visited or a tick or wall-time limit is hit. Each copy is a self-contained ChunkCopy that
 * answers block, light and biome queries without touching the level.
 */
package com.vellania.minecraft.mojang;

import com.vellania.minecraft.camrender.CamRender;
import com.vellania.minecraft.camrender.ChunkCopy;
import com.vellania.minecraft.camrender.SceneSource;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;

// Collects chunk snapshots for camera renders on the server thread, a few chunks per tick,
// and completes the request once all chunks are copied or a tick/time limit is reached.
public final class MojangScenes implements SceneSource {

    // Per-tick slice: at most this much time and this many copied chunks.
    static final long BUDGET_NANOS = 2_000_000;
    /**
     * Only chunks that were actually copied count toward this limit, so a tick can skip many
     * unloaded chunks and is then bounded by time alone.
     */
    static final int PER_TICK = 8;

    // A request finishes with what it has after this many ticks or this much wall time.
    static final int MAX_TICKS = 400;
    /**
     * Twenty seconds, measured from the job's creation, so time spent waiting behind other jobs
     * counts as well.
     */
    static final long MAX_NANOS = 20_000_000_000L;

    private final MinecraftServer server;
    /**
     * Hands jobs from any thread to the server thread; jobs below is touched only inside tick and
     * close.
     */
    private final ConcurrentLinkedQueue<Job> incoming = new ConcurrentLinkedQueue<>();
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();

    public MojangScenes(MinecraftServer server) { this.server = server; }

    /**
     * Does no level access here; the future completes later from tick, or is cancelled by close.
     */
    @Override
    public CompletableFuture<Scene> collect(CamRender req, long[] chunks) {
        var f = new CompletableFuture<Scene>();
        incoming.add(new Job(f, req, chunks));
        return f;
    }

    // Server thread.
    public void tick() {
        // Failing and removing the head job keeps one bad request from throwing again on every
        // tick and blocking the jobs queued behind it.
        try { step(); } catch (RuntimeException | LinkageError e) {
            var j = jobs.poll();
            if (j != null) j.f.completeExceptionally(e);
        }
    }

    private void step() {
        for (Job in; (in = incoming.poll()) != null;) jobs.add(in);
        Job j = jobs.peek();
        if (j == null) return;
        // The future was finished elsewhere, for example cancelled by the caller, so the job is
        // dropped without further work.
        if (j.f.isDone()) { jobs.poll(); return; } // closed under us

        final long t0 = System.nanoTime();
        try {
            // Resolving the dimension counts against this tick's budget too.
            if (j.level == null) {
                // The lookup runs once per job; after that j.level is cached.
                for (ServerLevel l : server.getAllLevels())
                    if (MojangBridge.dimension(l.dimension()).equals(j.req.dim())) { j.level = l; break; }
                if (j.level == null) {
                    jobs.poll();
                    j.f.completeExceptionally(new IllegalStateException("this server has no dimension " + j.req.dim()));
                    return;
                }
            }
            // Counts only ticks in which this job was at the head of the queue.
            j.ticks++;
            int done = 0;
            // With 20 loaded chunks and enough time, successive ticks copy 8, 8 and 4 chunks.
            while (j.next < j.chunks.length && done < PER_TICK && System.nanoTime() - t0 < BUDGET_NANOS) {
                // next always advances, so a chunk that is not loaded is skipped for good and
                // never retried.
                long c = j.chunks[j.next++];
                // getChunkNow only returns chunks that are already loaded.
                LevelChunk chunk = j.level.getChunkSource().getChunkNow(SceneSource.cx(c), SceneSource.cz(c));
                if (chunk != null) { j.copies.add(copy(j.level, chunk)); done++; }
            }
        } finally {
            // Runs even if copying throws, so the timing totals stay accurate.
            long spent = System.nanoTime() - t0;
            j.nanos += spent;
            j.maxTick = Math.max(j.maxTick, spent);
        }
        // The job stays queued while chunks remain and both limits hold; otherwise it completes
        // with whatever copies it has.
        if (j.next < j.chunks.length && j.ticks < MAX_TICKS && System.nanoTime() - j.started <= MAX_NANOS) return;

        var l = j.level;
        // Any dimension that is neither the Nether nor the End is treated as the overworld.
        var kind = l.dimension() == Level.NETHER ? Kind.NETHER
                : l.dimension() == Level.END ? Kind.END : Kind.OVERWORLD;
        // Taking the day time modulo 24000 keeps only the time within the current day, so 30000
        // becomes 6000.
        var scene = new Scene(MojangBridge.dimension(l.dimension()), kind,
                Mc.minY(l), Mc.maxY(l), Mc.dayTime(l) % 24000L, new ArrayList<>(j.copies),
                j.nanos, j.ticks, j.maxTick);
        // The job is removed before its future completes, so callbacks run on a queue that no
        // longer holds it.
        jobs.poll();
        j.f.complete(scene);
    }

    public void close() {
        // Cancels both pending and in-progress jobs; copies already gathered are discarded.
        for (Job j; (j = incoming.poll()) != null;) j.f.cancel(false);
        for (Job j; (j = jobs.poll()) != null;) j.f.cancel(false);
    }

    /**
     * started is set on the calling thread of collect; every other mutable field is changed only
     * on the server thread.
     */
    private static final class Job {
        final CompletableFuture<Scene> f;
        final CamRender req;
        final long[] chunks;
        final List<ChunkCopy> copies = new ArrayList<>();
        ServerLevel level;
        int next;
        int ticks;
        long nanos, maxTick;
        final long started = System.nanoTime();
        Job(CompletableFuture<Scene> f, CamRender req, long[] c) { this.f = f; this.req = req; this.chunks = c; }
    }

    // A copy of a level chunk: block states, paletted biomes and light arrays are copied so the
    // snapshot can be read without touching the level again.
    private static Copy copy(ServerLevel level, LevelChunk chunk) {
        var sections = chunk.getSections();
        int n = sections.length;
        @SuppressWarnings("unchecked")
        var states = new PalettedContainer[n];
        @SuppressWarnings("unchecked")
        var biomes = new PalettedContainerRO[n];
        var sky = new DataLayer[n];
        var block = new DataLayer[n];
        var empty = new boolean[n];
        int cx = Mc.chunkX(chunk.getPos()), cz = Mc.chunkZ(chunk.getPos());
        var lights = level.getLightEngine();
        for (int i = 0; i < n; i++) {
            var s = sections[i];
            int sy = chunk.getSectionYFromSectionIndex(i);
            empty[i] = s.hasOnlyAir();
            // Air-only sections keep no copy, and state() then answers AIR for them.
            states[i] = empty[i] ? null : s.getStates().copy();
            var b = s.getBiomes();
            // Only a full PalettedContainer is copied; any other read-only container is kept by
            // reference.
            biomes[i] = b instanceof PalettedContainer<?> pc ? pc.copy() : b;
            // Null means no light data for that section.
            var sl = lights.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(cx, sy, cz));
            var bl = lights.getLayerListener(LightLayer.BLOCK).getDataLayerData(SectionPos.of(cx, sy, cz));
            // Copying the light layers keeps later light updates out of the snapshot.
            sky[i] = sl == null ? null : sl.copy();
            block[i] = bl == null ? null : bl.copy();
        }
        return new Copy(cx, cz, Mc.minSectionY(chunk), states, biomes, sky, block, empty, level.dimensionType().hasSkyLight());
    }

    private record Copy(int cx, int cz, int minSection,
                        PalettedContainer<BlockState>[] states,
                        PalettedContainerRO<Holder<Biome>>[] biomes,
                        DataLayer[] sky,
                        DataLayer[] block,
                        boolean[] empty, boolean hasSky) implements ChunkCopy {

        /**
         * The arithmetic shift floors negative heights. With minSection -4, y = -60 gives -4 -
         * (-4) = 0 and y = 100 gives 6 - (-4) = 10.
         */
        private int index(int y) { return (y >> 4) - minSection; }

        @Override public Object state(int x, int y, int z) {
            int i = index(y);
            // x and z are used directly as section coordinates, so callers must pass local values
            // from 0 to 15; y & 15 maps -60 to 4.
            if (i < 0 || i >= states.length || states[i] == null) return AIR;
            return states[i].get(x, y & 15, z);
        }

        @Override public String key(Object s) {
            if (s == AIR) return "minecraft:air";
            BlockState b = (BlockState) s;
            String k = KEYS.get(b);
            if (k == null) {
                // Builds "id[prop=value,...]" with properties in the order Mc.stateValues returns
                // them; a state with no properties gets the bare id.
                var sb = new StringBuilder(BuiltInRegistries.BLOCK.getKey(b.getBlock()).toString());
                var vals = Mc.stateValues(b);
                if (!vals.isEmpty()) {
                    sb.append('[');
                    boolean first = true;
                    for (var e : vals.entrySet()) { if (!first) sb.append(','); first = false; sb.append(e.getKey()).append('=').append(e.getValue()); }
                    sb.append(']');
                }
                k = sb.toString();
                // The cache is capped; keys beyond it are computed on every call.
                if (KEYS.size() < 50_000) KEYS.put(b, k);
            }
            return k;
        }

        @Override public int mapColor(Object s) {
            if (s == AIR) return -1;
            // A lookup failure reads as -1, the same value as air.
            try { return ((BlockState) s).getBlock().defaultMapColor().col; }
            catch (RuntimeException e) { return -1; }
        }

        @Override public boolean solid(Object s) { return s != AIR && ((BlockState) s).canOcclude(); }

        @Override public int skyLight(int x, int y, int z) {
            int i = index(y);
            // Outside the stored sections, heights above the top read 15 in a dimension with
            // skylight and 0 otherwise, and heights below the bottom always read 0.
            if (i < 0 || i >= sky.length) return i >= sky.length && hasSky ? 15 : 0;
            var d = sky[i];
            return d == null ? (hasSky ? 15 : 0) : d.get(x, y & 15, z);
        }

        @Override public int blockLight(int x, int y, int z) {
            int i = index(y);
            if (i < 0 || i >= block.length || block[i] == null) return 0;
            return block[i].get(x, y & 15, z);
        }

        @Override public String biome(int x, int y, int z) {
            int i = index(y);
            if (i < 0 || i >= biomes.length || biomes[i] == null) return null;
            // Biomes are stored per 4×4×4 cell, so each local coordinate is divided by four to
            // give 0 to 3.
            Holder<Biome> h = biomes[i].get(x >> 2, (y & 15) >> 2, z >> 2);
            return h.unwrapKey().map(Mc::id).orElse(null);
        }

        @Override public boolean emptySection(int sectionY) {
            int i = sectionY - minSection;
            // Section heights outside the copied range count as empty.
            return i < 0 || i >= empty.length || empty[i];
        }
    }

    // Cached block-state keys, looked up by identity.
    private static final Map<BlockState, String> KEYS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    // Marker returned where there is no block-state copy, i.e. air.
    private static final Object AIR = new Object();
}
