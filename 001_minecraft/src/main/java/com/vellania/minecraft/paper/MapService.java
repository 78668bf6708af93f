package com.vellania.minecraft.paper;

import com.vellania.minecraft.TileCanvas;
import com.vellania.minecraft.TileStore;
import com.vellania.minecraft.TileUploader;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Renders the world into the shared tile store.
 *
 * Every few seconds it collects the loaded chunks near each player that have not
 * been rendered recently, and snapshots only a few of them per tick. A separate
 * player-started render loads the chunks around a point a few at a time.
 * Snapshots are drawn, saved and uploaded on a worker thread.
 */
final class MapService implements AutoCloseable {

    /** Knobs the caller sets from the config. */
    record Settings(int radiusChunks, int refreshSeconds, int minRerenderSeconds) {}

    /**
     * The key is the dimension name plus chunk coordinates, and it is what queued and rendered are
     * indexed by. The World object is not part of it.
     */
    private record Ref(World world, String dim, int cx, int cz) {
        String key() { return dim + "|" + cx + "|" + cz; }
    }

    /** Everything needed to draw one chunk off the main thread. */
    private record Job(String dim, int cx, int cz, ChunkSnapshot snap, int[] northY, int minY, boolean nether) {}

    private final Plugin plugin;
    private final TileUploader uploader;
    private final TileStore store;
    private final Settings settings;
    private final Consumer<String> log;

    // main-thread state
    private final ArrayDeque<Ref> todo = new ArrayDeque<>();
    private final java.util.Set<String> queued = new java.util.HashSet<>();
    /**
     * Maps each key to the millis when its snapshot was handed to the worker. Chunks stamped
     * within minRerenderSeconds are skipped. Past 60000 entries the whole map is cleared, which
     * makes every nearby chunk eligible again.
     */
    private final Map<String, Long> rendered = new HashMap<>();
    private long nextCollect;
    private int taskId = -1;

    // The player-started render is kept apart from the live todo list, so a
    // request for a large radius does not hold up the live updates.
    private final ArrayDeque<Ref> bulk = new ArrayDeque<>();
    /**
     * Counts async loads that have been requested but whose bulkLoaded has not run yet. startBulk
     * refuses new work while this is above zero or bulk is non-empty.
     */
    private int bulkInFlight;
    private int bulkTotal;
    private int bulkDone;
    private java.util.function.Consumer<String> bulkTell;

    // handoff to the worker thread
    private final BlockingQueue<Job> jobs = new ArrayBlockingQueue<>(512);
    private volatile boolean running = true;
    private final Thread worker;
    /**
     * Only the worker thread touches dirty and lastHash, through draw and flush. Insertion order
     * means tiles flush in the order they were first drawn.
     */
    private final java.util.Set<TileUploader.Key> dirty = new java.util.LinkedHashSet<>();
    /**
     * Held only in memory, so after a restart the first flush of each tile saves and uploads it
     * again.
     */
    private final Map<TileUploader.Key, String> lastHash = new HashMap<>();

    MapService(Plugin plugin, TileUploader uploader, Path dir, Settings settings, Consumer<String> log) {
        this.plugin = plugin;
        this.uploader = uploader;
        this.store = new TileStore(dir, 96);
        this.settings = settings;
        this.log = log;
        this.worker = new Thread(this::workLoop, "VellaNiaLink-map");
        // Daemon, so it never keeps the JVM alive. close waits for it at most 5 seconds.
        this.worker.setDaemon(true);
    }

    void start() {
        worker.start();
        // Runs every 2 ticks after a short delay; each run snapshots only a few chunks.
        taskId = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 60L, 2L).getTaskId();
    }

    @Override
    public void close() {
        // The timer is cancelled first so no new jobs arrive. Clearing running then lets the
        // worker drain the jobs already queued and do a final flush.
        if (taskId != -1) Bukkit.getScheduler().cancelTask(taskId);
        running = false;
        try {
            worker.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        if (now >= nextCollect) {
            // The long multiply avoids int overflow. nextCollect starts at 0, so the first tick
            // collects. With refreshSeconds 5, collection runs every 5000 ms.
            nextCollect = now + settings.refreshSeconds() * 1000L;
            collect(now);
        }
        // Even spread: only a couple of snapshots a tick, the rest wait their turn.
        for (int i = 0; i < SNAPSHOTS_PER_TICK && !todo.isEmpty(); i++) {
            Ref ref = todo.poll();
            // The key is released before snapshot runs. A failed snapshot drops the ref without
            // stamping rendered, so a later collect can queue it again.
            queued.remove(ref.key());
            snapshot(ref, now);
        }
        startBulkLoads(now);
        // Keep memory bounded.
        if (rendered.size() > 60000) rendered.clear();
    }

    /** Players for whom this returns true are not rendered around. */
    private volatile java.util.function.Predicate<String> hidden = id -> false;

    void hiddenWhen(java.util.function.Predicate<String> hidden) {
        this.hidden = hidden;
    }

    private void collect(long now) {
        long minAge = settings.minRerenderSeconds() * 1000L;
        int r = settings.radiusChunks();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (hidden.test(p.getUniqueId().toString())) continue;
            World w = p.getWorld();
            String dim = PaperBridge.dimension(w);
            // A shift by 4 floors toward negative infinity, so block -1 falls in chunk -1, not
            // chunk 0.
            int pcx = p.getLocation().getBlockX() >> 4;
            int pcz = p.getLocation().getBlockZ() >> 4;
            List<Ref> near = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int cx = pcx + dx;
                    int cz = pcz + dz;
                    Ref ref = new Ref(w, dim, cx, cz);
                    Long last = rendered.get(ref.key());
                    if (last != null && now - last < minAge) continue;
                    // collect never loads chunks; it only takes ones that are already loaded.
                    if (!w.isChunkLoaded(cx, cz) || queued.contains(ref.key())) continue;
                    near.add(ref);
                }
            }
            // Nearest first, by squared chunk distance. Each player yields up to (2r+1)^2
            // candidates; r = 8 gives 289.
            near.sort(java.util.Comparator.comparingInt(c -> (c.cx() - pcx) * (c.cx() - pcx) + (c.cz() - pcz) * (c.cz() - pcz)));
            // add returns false when another player's pass in this same collect already queued the
            // chunk.
            for (Ref ref : near) if (queued.add(ref.key())) todo.add(ref);
        }
    }

    /** @return false if the chunk is not loaded or the worker queue is full. */
    private boolean snapshot(Ref ref, long now) {
        World w = ref.world();
        // The chunk may have unloaded since collect or the async load.
        if (!w.isChunkLoaded(ref.cx(), ref.cz())) return false;
        Chunk chunk = w.getChunkAt(ref.cx(), ref.cz());
        int[] north = new int[16];
        boolean nether = w.getEnvironment() == World.Environment.NETHER;
        // Heights of the block row just north of this chunk. The nether and an unloaded neighbour
        // get Integer.MIN_VALUE for every column.
        boolean haveNorth = !nether && w.isChunkLoaded(ref.cx(), ref.cz() - 1);
        for (int x = 0; x < 16; x++) {
            north[x] = haveNorth
                ? w.getHighestBlockYAt(ref.cx() * 16 + x, ref.cz() * 16 - 1) : Integer.MIN_VALUE;
        }
        Job job = new Job(ref.dim(), ref.cx(), ref.cz(),
            chunk.getChunkSnapshot(true, false, false), north, w.getMinHeight(), nether);
        // offer never blocks the server thread. When all 512 slots are full, rendered is left
        // unstamped so the chunk can be tried again.
        if (!jobs.offer(job)) return false;
        rendered.put(ref.key(), now);
        return true;
    }

    private static final int SNAPSHOTS_PER_TICK = 2;

    /** Chunks the player-started render can have actually in flight at once; the rest queue. */
    private static final int MAX_ASYNC_LOADS = 4;

    /** Widest a render around a point can be. */
    private static final int MAX_BULK_RADIUS = 24;

    /**
     * Starts rendering the chunks around a point, gradually and in the background.
     *
     * <p>This is <em>not</em> all loaded at once: chunks that have not been generated are generated
     * when asked for. Instead we hand Paper a handful at a time and load the next as each finishes.
     *
     * @return the message to tell whoever asked, also when a render is already running
     */
    String startBulk(World w, int centerCx, int centerCz, int radius, java.util.function.Consumer<String> tell) {
        if (!bulk.isEmpty() || bulkInFlight > 0) return "A render is already running ("
            + bulkDone + " of " + bulkTotal + " chunks).";
        // Clamped to 1..24. r = 24 means 49 × 49 = 2401 chunks.
        int r = Math.max(1, Math.min(radius, MAX_BULK_RADIUS));
        String dim = PaperBridge.dimension(w);
        List<Ref> all = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                all.add(new Ref(w, dim, centerCx + dx, centerCz + dz));
        all.sort(java.util.Comparator.comparingInt(
            c -> (c.cx() - centerCx) * (c.cx() - centerCx) + (c.cz() - centerCz) * (c.cz() - centerCz)));
        bulk.addAll(all);
        bulkTotal = all.size();
        bulkDone = 0;
        bulkTell = tell;
        // chunk * 16 gives the block coordinate of the chunk's corner.
        return "Rendering " + bulkTotal + " chunks around " + (centerCx * 16) + ", " + (centerCz * 16)
            + " in " + dim + ". New terrain is generated if needed, so this can take a while.";
    }

    /**
     * Keeps at most {@link #MAX_ASYNC_LOADS} bulk chunks in flight,
     * pulling the next only when one finishes, so the queue from {@link #startBulk}
     * is spread out rather than dumped on the server at once.
     */
    private void startBulkLoads(long now) {
        while (bulkInFlight < MAX_ASYNC_LOADS && !bulk.isEmpty()) {
            Ref ref = bulk.poll();
            // Counted before the call. whenComplete fires on failure too, so bulkLoaded always
            // runs and decrements it.
            bulkInFlight++;
            try {
                // The callback hops back to the main thread, because every bulk field is
                // main-thread state.
                ref.world().getChunkAtAsync(ref.cx(), ref.cz(), true)
                    .whenComplete((chunk, err) -> org.bukkit.Bukkit.getScheduler()
                        .runTask(plugin, () -> bulkLoaded(ref, err)));
            } catch (NoSuchMethodError e) {
                // Not Paper: background chunk loading is not available, so say so
                // rather than stalling silently. The live render still works.
                bulkInFlight--;
                // Emptying bulk ends the render and lets startBulk accept a new request.
                bulk.clear();
                tellBulk("Rendering around a point needs Paper (this server cannot load chunks "
                    + "in the background).");
                return;
            }
        }
    }

    private void bulkLoaded(Ref ref, Throwable err) {
        bulkInFlight--;
        bulkDone++;
        // A failed load still counts as done, so progress reaches bulkTotal.
        if (err == null) snapshot(ref, System.currentTimeMillis());
        // Report progress every quarter of the way.
        int quarter = Math.max(1, bulkTotal / 4);
        if (bulkDone % quarter == 0 && bulkDone < bulkTotal) {
            tellBulk("Map render " + (100 * bulkDone / bulkTotal) + "%");
        }
        if (bulk.isEmpty() && bulkInFlight == 0) {
            tellBulk("Map render finished (" + bulkTotal + " chunks).");
        }
    }

    private void tellBulk(String msg) {
        if (bulkTell != null) bulkTell.accept(msg);
    }

    /** Worker thread: drawing, file I/O and diffing off the server thread. */
    private void workLoop() {
        // Re-upload what's already on disk, so maps survive restarts.
        try {
            // Runs once before any job is taken. A listing failure is logged and rendering still
            // goes ahead.
            for (TileStore.Entry e : store.listAll()) {
                byte[] png = store.readPng(e.dim(), e.tx(), e.tz());
                if (png != null) uploader.submit(e.dim(), e.tx(), e.tz(), png);
            }
        } catch (RuntimeException e) {
            log.accept("Could not list saved map tiles: " + e);
        }

        // Once running is false, the loop keeps draining jobs until the queue is empty.
        while (running || !jobs.isEmpty()) {
            Job j = null;
            try {
                // The timeout lets running be rechecked. An idle poll flushes whatever is pending.
                j = jobs.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (j == null) {
                flush();
                continue;
            }
            try {
                draw(j);
            } catch (RuntimeException e) {
                log.accept("Could not draw chunk " + j.cx() + "," + j.cz() + ": " + e);
            }
            // Flush in batches so tiles upload as a steady stream
            // instead of all at once when the queue goes idle.
            if (dirty.size() >= 24) flush();
        }
        flush();
    }

    private void draw(Job j) {
        // One colour per block column: 16 × 16 = 256.
        int[] px = new int[256];
        ChunkRenderer.render(j.snap(), j.northY(), j.minY(), j.nether(), px);
        int tx = TileCanvas.tileOfChunk(j.cx());
        int tz = TileCanvas.tileOfChunk(j.cz());
        store.get(j.dim(), tx, tz).setChunk(j.cx(), j.cz(), px);
        // Several chunks map to one tile, so the set folds them into a single flush entry.
        dirty.add(new TileUploader.Key(j.dim(), tx, tz));
    }

    private void flush() {
        for (TileUploader.Key k : dirty) {
            try {
                TileCanvas c = store.get(k.dim(), k.x(), k.z());
                // An empty canvas is never saved or uploaded.
                if (c.isEmpty()) continue;
                byte[] png = c.toPng();
                String hash = sha1(png);
                if (hash.equals(lastHash.get(k))) continue; // identical bytes: skip the network
                store.save(k.dim(), k.x(), k.z(), png);
                // Stored only after a successful save. A failed save leaves the old hash, so the
                // next flush of that tile tries again.
                lastHash.put(k, hash);
                uploader.submit(k.dim(), k.x(), k.z(), png);
            } catch (IOException | RuntimeException e) {
                log.accept("Could not save map tile " + k + ": " + e);
            }
        }
        // Keys whose save failed are cleared too. They come back only when a chunk in that tile is
        // drawn again.
        dirty.clear();
    }

    private static String sha1(byte[] b) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-1").digest(b);
            StringBuilder sb = new StringBuilder(40);
            // 20 digest bytes become 40 hex characters.
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-1 absent is a broken JVM, not a runtime condition
        }
    }
}
