package com.vellania.minecraft;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Accepts rendered chunks, paints them onto the right map tile, and flushes PNGs to
 * {@link TileUploader} on its worker thread. Backpressure is by dropping chunks: when
 * the queue is full, {@link #offer} returns false instead of blocking.
 */
public final class MapWorker implements AutoCloseable {

    private final TileStore store;
    private final TileUploader uploader;
    private final Consumer<String> log;

    private record Job(String dim, int cx, int cz, int[] argb) {}

    /**
     * Bounded at 512 so that offer never waits: once the queue is full, further chunks are dropped
     * until the worker catches up.
     */
    private final BlockingQueue<Job> jobs = new ArrayBlockingQueue<>(512);
    private volatile boolean running = true;
    private Thread thread;

    // Worker-thread-only state.
    private final Set<TileUploader.Key> dirty = new LinkedHashSet<>();
    private final Map<TileUploader.Key, String> lastHash = new HashMap<>();

    public MapWorker(Path dir, TileUploader uploader, Consumer<String> log) {
        this.store = new TileStore(dir, 96);
        this.uploader = uploader;
        this.log = log;
    }

    public void start() {
        thread = new Thread(this::loop, "VellaNiaLink-map");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queue a chunk (16x16 ARGB pixels) to be drawn. Returns false (dropped) rather than blocking. */
    public boolean offer(String dim, int cx, int cz, int[] argb) {
        // Only a full 16x16 chunk (256 pixels) is queued. After close clears running, every offer
        // returns false.
        return running && argb.length == 256
                && jobs.offer(new Job(dim, cx, cz, argb));
    }

    @Override
    public void close() {
        // Clearing the flag lets the loop drain what is already queued and flush before exiting.
        // The join waits at most 5 seconds, and the daemon thread will not keep the JVM alive.
        running = false;
        if (thread != null) {
            try { thread.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private void loop() {
        // Replay every tile already saved on disk before drawing new chunks.
        try {
            // The replay does not fill lastHash, so the first flush of a replayed tile uploads it
            // again.
            for (TileStore.Entry entry : store.listAll()) {
                byte[] png = store.readPng(entry.dim(), entry.tx(), entry.tz());
                if (png != null) {
                    uploader.submit(entry.dim(), entry.tx(), entry.tz(), png);
                }
            }
        } catch (RuntimeException e) {
            log.accept("Could not list saved map tiles: " + e);
        }
        // Keeps running after close until the queue is empty, so chunks accepted before close are
        // still drawn.
        while (running || !jobs.isEmpty()) {
            Job job;
            try {
                job = jobs.poll(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // A 500 ms poll with nothing waiting counts as idle, so drawn tiles go out soon after
            // chunks stop arriving.
            if (job == null) {
                flush();
                continue;
            }
            try {
                int tx = TileCanvas.tileOfChunk(job.cx());
                int tz = TileCanvas.tileOfChunk(job.cz());
                store.get(job.dim(), tx, tz).setChunk(job.cx(), job.cz(), job.argb());
                dirty.add(new TileUploader.Key(job.dim(), tx, tz));
            } catch (RuntimeException e) {
                log.accept("Could not draw chunk " + job.cx() + "," + job.cz() + ": " + e);
            }
            if (dirty.size() >= 24) flush(); // keep the uploaded view fresh while drawing
        }
        flush();
    }

    /** Encode + upload every tile touched since the last flush, if its pixels changed. */
    private void flush() {
        for (TileUploader.Key key : dirty) {
            try {
                TileCanvas canvas = store.get(key.dim(), key.x(), key.z());
                if (canvas.isEmpty()) continue;
                byte[] png = canvas.toPng();
                String hash = sha1(png);
                if (hash.equals(lastHash.get(key))) continue; // unchanged since last upload
                store.save(key.dim(), key.x(), key.z(), png);
                // The hash is recorded only after the save succeeds, so a failed save is attempted
                // again the next time that tile is drawn.
                lastHash.put(key, hash);
                uploader.submit(key.dim(), key.x(), key.z(), png);
            } catch (IOException | RuntimeException e) {
                log.accept("Could not save map tile " + key + ": " + e);
            }
        }
        // Cleared even after failures; a failed tile waits until a new chunk touches it.
        dirty.clear();
    }

    private static String sha1(byte[] bytes) {
        try {
            byte[] out = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(40);
            // Two hex digits per byte, so the 20-byte SHA-1 digest becomes 40 characters, matching
            // the builder's capacity.
            for (byte b : out) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
