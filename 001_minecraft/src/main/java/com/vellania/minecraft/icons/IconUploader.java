package com.vellania.minecraft.icons;

import com.vellania.minecraft.HttpSender;
import com.vellania.minecraft.LinkConfig;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Background icon pipeline: render a PNG per item id and PUT it to the link
 * backend — best-effort, never on the caller's thread. Rendering and uploads
 * run on a single daemon I/O thread that this class owns and closes.
 *
 * <p>The first icon request opens an {@link AssetPack} on that thread; if that
 * fails (no game files, bad jar) icons are off until {@link #RETRY_MS} has
 * passed, with one line in the log instead of a failure per item. Per-item
 * failures (network blip, server error) are retried at most once per
 * {@link #RETRY_MS} each; items with nothing to draw are remembered as done so
 * they are not re-resolved.
 */
public final class IconUploader implements AutoCloseable {
    /** Wait after a failed pack open or upload before trying again (10 minutes). */
    public static final long RETRY_MS = 10 * 60_000L;
    /** At most this many items wait in the queue at once; further submits are dropped. */
    static final int MAX_PENDING = 200;

    /** The seam over Minecraft: how the whole asset pack gets opened. */
    public interface Packs {
        AssetPack open() throws IOException;
    }

    private final LinkConfig cfg;
    private final HttpSender http;
    private final Packs packs;
    private final Consumer<String> log;
    private final LongSupplier clock;
    /**
     * One thread means all rendering, uploads and the pack/failedAt state are touched one item at
     * a time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaLink-icons");
        t.setDaemon(true);
        return t;
    });

    /** done and queued are guarded by this; the rest is touched only on the I/O thread. */
    private final Set<String> done = new HashSet<>();
    private final Set<String> queued = new HashSet<>();
    private final Map<String, Long> failedAt = new HashMap<>();
    private AssetPack pack;
    private long packRetryAt;
    private boolean packLogged;

    public IconUploader(LinkConfig cfg, HttpSender http, Packs packs, Consumer<String> log) {
        this(cfg, http, packs, log, System::currentTimeMillis);
    }

    /** The clock is injectable so the retry window can be driven from outside. */
    public IconUploader(LinkConfig cfg, HttpSender http, Packs packs, Consumer<String> log,
            LongSupplier clock) {
        this.cfg = cfg;
        this.http = http;
        this.packs = packs;
        this.log = log;
        this.clock = clock;
    }

    /** Schedule a render/upload; returns immediately. Dedups while the item is in flight. */
    public void submit(String itemId) {
        if (!cfg.isConfigured() || !ItemModels.validId(itemId)) {
            return;
        }
        synchronized (this) {
            // Order matters: items already done are refused first, then the queue is checked
            // against the cap, and add() returns false for an id already reserved. The count
            // includes the item currently running.
            if (done.contains(itemId) || queued.size() >= MAX_PENDING || !queued.add(itemId)) {
                return;
            }
        }
        try {
            // The task is handed over outside the lock. A rejection (after close) is caught below.
            io.execute(() -> process(itemId));
        } catch (RuntimeException e) {
            synchronized (this) {
                queued.remove(itemId); // executor shut down: forget the reservation
            }
        }
    }

    /** Whether this item's icon already reached (or will never reach) the server. */
    public synchronized boolean isDone(String itemId) {
        return done.contains(itemId);
    }

    private void process(String id) {
        try {
            Long failed = failedAt.get(id);
            // An item that failed recently is skipped silently. The finally block frees its
            // reservation, so a submit after the window tries again.
            if (failed != null && clock.getAsLong() - failed < RETRY_MS) {
                return;
            }
            AssetPack p = pack();
            if (p == null) {
                // When no pack is available, each item also waits out its own retry window.
                failedAt.put(id, clock.getAsLong());
                return;
            }
            ItemModels.Resolved r = ItemModels.resolve(p, id);
            byte[] png = r == null ? null : IconRenderer.render(p, r);
            if (png == null) {
                // Covers both unresolvable items and failed renders. The done set lives only in
                // memory, so this lasts until restart.
                markDone(id); // nothing usable exists for this item; never re-resolve it
                return;
            }
            // Encoding keeps ':' and '/' inside the query value; for example, minecraft:stone
            // becomes minecraft%3Astone.
            String url = cfg.endpoint() + "/ingest/v1/icon?id="
                    + URLEncoder.encode(id, StandardCharsets.UTF_8);
            HttpSender.Response res = http.put(url, cfg.token(), "image/png", png);
            // 2xx and 400 end the item. Any other status, and every exception, only starts a retry
            // window.
            if (res.status() >= 200 && res.status() < 300) {
                markDone(id);
            } else if (res.status() == 400) {
                markDone(id); // a rejected icon is not sent again
            } else {
                failedAt.put(id, clock.getAsLong());
            }
        } catch (IOException | RuntimeException e) {
            failedAt.put(id, clock.getAsLong());
        } finally {
            // Runs on every path, including the early returns, so an id never stays reserved once
            // its task has run.
            synchronized (this) {
                queued.remove(id);
            }
        }
    }

    private void markDone(String id) {
        synchronized (this) {
            done.add(id);
        }
    }

    /** Opens the pack once; a failed open is retried after RETRY_MS and logged only once. */
    private AssetPack pack() {
        if (pack != null) {
            return pack;
        }
        // packRetryAt starts at 0, so the first call always tries to open.
        if (clock.getAsLong() < packRetryAt) {
            return null;
        }
        try {
            pack = packs.open();
            // An empty pack is closed and sent down the same path as a failed open.
            if (pack.jars() == 0) {
                pack.close();
                pack = null;
                throw new IOException("no game files to draw item pictures from");
            }
            return pack;
        } catch (IOException | RuntimeException e) {
            packRetryAt = clock.getAsLong() + RETRY_MS;
            // Logged once per instance. A later successful open does not reset this, so a second
            // outage stays silent.
            if (!packLogged) {
                packLogged = true;
                log.accept("Item pictures are off for now: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * The jars an {@link AssetPack} should cover: the server's mod jars in
     * name order, then the vanilla client jar for the given version, taken
     * from the cache or, if allowed, downloaded. Without a known version the
     * vanilla jar is left out. Client jars of other versions are removed from
     * the cache.
     */
    public static List<Path> jars(Path serverRoot, Path cacheDir, String mcVersion, boolean downloadVanilla,
            VanillaAssets.Source src, Consumer<String> log) {
        List<Path> out = new ArrayList<>();
        Path mods = serverRoot.resolve("mods");
        if (Files.isDirectory(mods)) {
            // Cap the number of mod jars taken.
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(mods, "*.jar")) {
                for (Path jar : ds) {
                    // The cap is applied while listing, before the sort, so which jars are kept
                    // beyond 400 follows the directory listing order.
                    if (out.size() < 400 && Files.isRegularFile(jar)) {
                        out.add(jar);
                    }
                }
            } catch (IOException ignored) {
                // A vanished mods dir just contributes no jars.
            }
        }
        // Deterministic order so precedence is stable across restarts.
        out.sort((a, b) -> a.getFileName().toString().toLowerCase(Locale.ROOT)
                .compareTo(b.getFileName().toString().toLowerCase(Locale.ROOT)));
        if (mcVersion == null) {
            log.accept("Could not tell which Minecraft version this is, "
                    + "so the game's own textures are not used.");
            return out;
        }
        try {
            Path cached = cacheDir.resolve("client-" + mcVersion + ".jar");
            if (Files.isRegularFile(cached)) {
                out.add(cached);
            } else if (downloadVanilla) {
                out.add(VanillaAssets.clientJar(cacheDir, mcVersion, src, log));
            }
            // This also runs when no jar for this version was added. Every other cached client jar
            // is deleted either way.
            dropOtherClientJars(cacheDir, cached, log);
        } catch (IOException e) {
            log.accept("Could not get the Minecraft textures: " + e.getMessage());
        }
        return out;
    }

    /**
     * Deletes the cached client-*.jar files in cacheDir other than the one
     * named like keep.
     */
    static void dropOtherClientJars(Path cacheDir, Path keep, Consumer<String> log) {
        if (!Files.isDirectory(cacheDir)) {
            return;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(cacheDir, "client-*.jar")) {
            for (Path jar : ds) {
                // Only file names are compared, so keep's parent directory plays no part.
                if (jar.getFileName().equals(keep.getFileName()) || !Files.isRegularFile(jar)) {
                    continue;
                }
                Files.deleteIfExists(jar);
                log.accept("Removed the textures of an older Minecraft version: " + jar.getFileName());
            }
        } catch (IOException ignored) {
            // Tidy-up only.
        }
    }

    @Override
    public void close() {
        // Queued tasks are dropped and a running one is interrupted. The pack is closed once it has
        // stopped, so it is not closed under a render, and one it opened meanwhile is closed too.
        io.shutdownNow();
        try {
            io.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (pack != null) {
            pack.close();
        }
    }
}
