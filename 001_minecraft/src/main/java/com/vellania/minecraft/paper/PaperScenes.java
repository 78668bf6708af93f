package com.vellania.minecraft.paper;

import com.vellania.minecraft.camrender.CamRender;
import com.vellania.minecraft.camrender.ChunkCopy;
import com.vellania.minecraft.camrender.SceneSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects the chunks of a render as snapshots, spread over several server ticks.
 *
 * <p>Each tick copies loaded chunks within a time and count budget and asks the server to load
 * a few missing ones asynchronously; the time spent is measured and returned with the scene.</p>
 */
final class PaperScenes implements SceneSource {
    /** Time each tick may spend copying chunks. */
    static final long BUDGET_NANOS = 2_000_000L;
    /**
     * Most chunks copied in one tick.
     */
    static final int PER_TICK = 8;
    /** Asynchronous chunk loads allowed at once. */
    static final int MAX_ASYNC = 4;
    /** Limits on a collection, so that one that cannot finish still ends. */
    static final int MAX_TICKS = 400;
    /**
     * 20 seconds. MAX_TICKS is the same span at 20 ticks per second.
     */
    static final long MAX_NANOS = 20_000_000_000L;

    private final JavaPlugin plugin;

    PaperScenes(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<Scene> collect(CamRender req, long[] chunks) {
        final CompletableFuture<Scene> result = new CompletableFuture<>();
        // A disabled plugin cannot schedule the task, so the render fails at once.
        if (!plugin.isEnabled()) {
            result.completeExceptionally(new IllegalStateException("the plugin is stopping"));
            return result;
        }
        try {
            // Worlds and chunks are read only on the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> start(result, req, chunks));
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    private void start(CompletableFuture<Scene> result, CamRender req, long[] chunks) {
        try {
            begin(result, req, chunks);
        } catch (RuntimeException | LinkageError e) {
            result.completeExceptionally(e);
        }
    }

    private void begin(CompletableFuture<Scene> result, CamRender req, long[] chunks) {
        if (result.isDone()) return; // completed before the task ran
        World world = null;
        for (final var w : Bukkit.getWorlds()) {
            if (PaperBridge.dimension(w).equals(req.dim())) {
                world = w;
                break;
            }
        }
        if (world == null) {
            result.completeExceptionally(new IllegalStateException(
                    "this server has no dimension " + req.dim()));
            return;
        }
        final Job job = new Job(plugin, result, world, chunks);
        // The task field is set before the first step runs, because the timer's first run comes on
        // a later tick of this same thread. step needs the field to cancel itself.
        job.task = Bukkit.getScheduler().runTaskTimer(plugin, job::step, 0L, 1L);
    }

    /** The state of one render's collection, advanced once per tick. */
    private static final class Job {
        final JavaPlugin plugin;
        final CompletableFuture<Scene> result;
        final World world;
        final long[] chunks;
        final List<ChunkCopy> copies = new ArrayList<>();
        /**
         * Touched only on the server thread. loaded() hops back to it before changing anything.
         */
        int next, inFlight, ticks;
        long nanos, maxTick;
        boolean async = true;
        BukkitTask task;
        final long started = System.nanoTime();

        Job(JavaPlugin plugin, CompletableFuture<Scene> result, World world, long[] chunks) {
            this.plugin = plugin;
            this.result = result;
            this.world = world;
            this.chunks = chunks;
        }

        void step() {
            // The result may already be settled elsewhere, for example cancelled. Then the timer
            // just stops.
            if (result.isDone()) {
                task.cancel();
                return;
            }
            try {
                copyStep();
            } catch (RuntimeException | LinkageError e) {
                // Stop the repeating task and fail the render instead of leaving it waiting.
                task.cancel();
                result.completeExceptionally(e);
            }
        }

        private void copyStep() {
            final long t0 = System.nanoTime();
            ticks++;
            int done = 0;
            // Three limits apply: chunks remaining, PER_TICK copies, and the time budget. The time
            // is checked before each chunk, so the first chunk of a tick almost always gets a
            // look.
            while (next < chunks.length && done < PER_TICK && System.nanoTime() - t0 < BUDGET_NANOS) {
                final int cx = SceneSource.cx(chunks[next]), cz = SceneSource.cz(chunks[next]);
                if (world.isChunkLoaded(cx, cz)) {
                    copy(world.getChunkAt(cx, cz));
                    next++;
                    done++;
                } else if (async && inFlight < MAX_ASYNC) {
                    // Without asynchronous loading, unloaded chunks are skipped from here on.
                    next++;
                    inFlight++;
                    try {
                        // With generate false, chunks that were never generated are not created. A
                        // null chunk is left out in loaded().
                        world.getChunkAtAsync(cx, cz, /*generate*/ false)
                                .whenComplete((chunk, err) -> loaded(chunk));
                    } catch (NoSuchMethodError | UnsupportedOperationException e) {
                        // The request was never made, so the count is undone. The chunk at this
                        // index stays skipped.
                        inFlight--;
                        async = false;
                    }
                } else if (async) {
                    // The index is not advanced, so this chunk is retried on the next tick.
                    break; // wait for the loads already asked for
                } else {
                    next++; // not loaded and cannot be loaded: left out
                }
            }
            final long spent = System.nanoTime() - t0;
            nanos += spent;
            maxTick = Math.max(maxTick, spent);
            // The job goes on while chunks are unvisited or loads are pending, up to 400 ticks and
            // 20 seconds. After that it ends with whatever was copied.
            if ((next < chunks.length || inFlight > 0) && ticks < MAX_TICKS
                    && System.nanoTime() - started <= MAX_NANOS) return;
            // Loads finishing later still lower inFlight, but they add nothing once the result is
            // done.
            task.cancel();
            final SceneSource.Kind kind = switch (world.getEnvironment()) {
                case NETHER -> SceneSource.Kind.NETHER;
                case THE_END -> SceneSource.Kind.END;
                default -> SceneSource.Kind.OVERWORLD;
            };
            // getMaxHeight is exclusive, so the top block is one less. The list copy keeps the
            // scene apart from the job's own list.
            result.complete(new Scene(PaperBridge.dimension(world), kind,
                    world.getMinHeight(), world.getMaxHeight() - 1, world.getTime(),
                    new ArrayList<>(copies), nanos, ticks, maxTick));
        }

        void loaded(Chunk chunk) {
            // The load may finish on another thread; the copy is made on the server thread.
            if (!Bukkit.isPrimaryThread()) {
                // A load that finishes after the plugin is disabled is dropped.
                if (plugin.isEnabled()) Bukkit.getScheduler().runTask(plugin, () -> loaded(chunk));
                return;
            }
            // The count goes down before the null and done checks, so every finished load lowers
            // it exactly once.
            inFlight--;
            if (chunk == null || result.isDone()) return;
            final long t0 = System.nanoTime();
            try {
                copy(chunk);
            } catch (RuntimeException | LinkageError ignored) {
                // The chunk is left out.
            }
            final long spent = System.nanoTime() - t0;
            nanos += spent;
            maxTick = Math.max(maxTick, spent);
        }

        void copy(Chunk chunk) {
            // Flags: the highest block per column and biomes are included, and raw biome
            // temperature and rainfall are not.
            copies.add(new Copy(chunk.getX(), chunk.getZ(), chunk.getChunkSnapshot(true, true, false)));
        }
    }

    /**
     * Shared by all renders. A race only measures the same material twice with the same answer.
     */
    private static final Map<Material, Boolean> HAS_PROPS = new ConcurrentHashMap<>();

    /**
     * Whether a material has block state properties, in which case the full block data is read
     * instead of the material alone. Measured once per material and cached.
     */
    private static boolean hasProps(Material m) {
        var b = HAS_PROPS.get(m);
        if (b == null) {
            try {
                // Properties show up as "[...]" in the block data string.
                b = m.createBlockData().getAsString().indexOf('[') >= 0;
            } catch (RuntimeException impossible) {
                b = false; // treated as a plain material
            }
            HAS_PROPS.put(m, b);
        }
        return b;
    }

    /** One chunk's snapshot, read without touching the live world. */
    private record Copy(int cx, int cz, ChunkSnapshot snapshot) implements ChunkCopy {
        @Override
        public Object state(int x, int y, int z) {
            final var m = snapshot.getBlockType(x, y, z);
            // The state is either a Material or a BlockData. The other methods tell them apart
            // with instanceof.
            return hasProps(m) ? snapshot.getBlockData(x, y, z) : m;
        }

        @Override
        public String key(Object state) {
            // A Material gives its namespaced key. Block data gives its full string with
            // properties.
            return state instanceof Material m ? m.getKey().toString() : ((BlockData) state).getAsString();
        }

        @Override
        public int mapColor(Object state) {
            try {
                final var d = state instanceof Material m ? m.createBlockData() : (BlockData) state;
                return d.getMapColor().asRGB();
            } catch (RuntimeException | NoSuchMethodError tooOld) {
                // -1 means no map colour could be read.
                return -1;
            }
        }

        @Override
        public boolean solid(Object state) {
            final var m = state instanceof Material mm ? mm : ((BlockData) state).getMaterial();
            return m.isSolid();
        }

        @Override
        public int skyLight(int x, int y, int z) {
            return snapshot.getBlockSkyLight(x, y, z);
        }

        @Override
        public int blockLight(int x, int y, int z) {
            return snapshot.getBlockEmittedLight(x, y, z);
        }

        @Override
        public String biome(int x, int y, int z) {
            // The biome's namespaced key, or null when it has none or cannot be read.
            try {
                final Object b = snapshot.getBiome(x, y, z);
                // The biome key is read only when the biome object is Keyed.
                return b instanceof Keyed k ? k.getKey().toString() : null;
            } catch (RuntimeException | LinkageError ignored) {}
            return null;
        }
    }
}
