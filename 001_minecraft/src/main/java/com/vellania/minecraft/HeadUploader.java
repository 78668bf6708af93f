package com.vellania.minecraft;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Fetches each queued player's face from Mojang and uploads it to VellaNia. Every address is
 * checked against {@link SkinHead#normalize} before it is fetched.
 *
 * Per-player failure is remembered against the {@code uuid|url} pair, so a failing skin is not
 * retried on every tick. Work runs on a background executor and callers only enqueue.
 */
public final class HeadUploader implements AutoCloseable {

    /** A fetched skin larger than this is rejected. */
    static final int MAX_SKIN_BYTES = 64 * 1024;
    /** How many heads one background run will process. */
    static final int PER_RUN = 3;
    /** A player whose skin would not fetch is not asked again until it changes or this passes. */
    static final long RETRY_AFTER_FAILURE_MS = 10 * 60 * 1000L;
    /** Bounds the queue; the oldest entries are dropped first. */
    static final int MAX_PENDING = 500;

    private final LinkConfig cfg;
    private final HttpSender http;
    private final SkinFetcher fetcher;
    private final Consumer<String> log;
    private final LongSupplier clockMillis;
    private final Executor io;
    /**
     * Non-null only when this class created the executor. close() shuts down that one and never
     * one passed in.
     */
    private final ExecutorService ownedIo;

    /** uuid -> latest skin address. Latest wins: a re-skin replaces whatever was queued. */
    private final Map<String, String> pending = new LinkedHashMap<>();
    /** uuid -> the address VellaNia last accepted. Skip the upload if it has not changed. */
    private final Map<String, String> sent = new HashMap<>();
    /** uuid + "|" + url -> when a fetch/upload of exactly that failed. */
    private final Map<String, Long> failedAt = new HashMap<>();

    /**
     * Keeps at most one run() going, so failedAt and lastLogged are only written by one run at a
     * time.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Set by pause(). tick() does nothing until the clock passes this value.
     */
    private volatile long nextAt;  // back off after errors
    private String lastLogged = "";

    public HeadUploader(LinkConfig cfg, Consumer<String> log) {
        this(cfg, new JdkHttpSender(), new JdkSkinFetcher(), log,
                System::currentTimeMillis, null);
    }

    HeadUploader(LinkConfig cfg, HttpSender http, SkinFetcher fetcher, Consumer<String> log,
                 LongSupplier clockMillis, Executor io) {
        this.cfg = cfg;
        this.http = http;
        this.fetcher = fetcher;
        this.log = log;
        this.clockMillis = clockMillis;
        if (io == null) {
            ownedIo = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "VellaNiaLink-heads");
                t.setDaemon(true);
                return t;
            });
            this.io = ownedIo;
        } else {
            ownedIo = null;
            this.io = io;
        }
    }

    /** Queue a player for (re)upload. */
    public void submit(String uuid, String address) {
        // Addresses that normalize rejects are dropped without logging.
        String skinUrl = SkinHead.normalize(address);
        if (uuid == null || skinUrl == null) return;
        synchronized (pending) {
            if (skinUrl.equals(sent.get(uuid))) {         // unchanged since VellaNia took it
                pending.remove(uuid); // a newer skin still queued is no longer worn
                return;
            }
            if (skinUrl.equals(pending.get(uuid))) return; // already waiting on this exact skin
            // Re-insert so a re-skin moves the player to the back of the queue.
            pending.remove(uuid);
            pending.put(uuid, skinUrl);
            // Evicts from the head, which holds the oldest insertion. A re-skinned player was just
            // moved to the back, so that player is evicted last.
            while (pending.size() > MAX_PENDING) {
                Iterator<String> it = pending.keySet().iterator();
                it.next();
                it.remove();
            }
        }
    }

    public int pending() {
        synchronized (pending) {
            return pending.size();
        }
    }

    /** Returns immediately and does the work in the background. */
    public void tick() {
        if (!cfg.isConfigured() || cfg.problem() != null) return;
        // A cheap exit when idle, taking the lock only briefly.
        if (pending() == 0) return;
        if (clockMillis.getAsLong() < nextAt) return;
        // Ensures only one run is queued or running. The flag is cleared in the finally block
        // below, or in the catch if execute() refuses.
        if (!inFlight.compareAndSet(false, true)) return;
        try {
            io.execute(() -> {
                try {
                    run();
                } finally {
                    inFlight.set(false);
                }
            });
        } catch (RuntimeException e) {
            // Without this reset, no later tick would ever start a run.
            inFlight.set(false);   // the executor may be shutting down
        }
    }

    /** Drains up to {@link #PER_RUN} players. Runs on the executor. */
    private void run() {
        // A player skipped for a recent failure still uses up one of the PER_RUN slots.
        for (int i = 0; i < PER_RUN; i++) {
            String uuid;
            String url;
            synchronized (pending) {
                Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator();
                if (!it.hasNext()) return;
                Map.Entry<String, String> e = it.next();
                uuid = e.getKey();
                url = e.getValue();
                // Removed before the slow network work so submit() is not blocked. Server or
                // network trouble puts the entry back through requeue().
                it.remove();
            }
            // A skipped entry is dropped, not requeued, and comes back only through a new
            // submit(). The same uuid|url pair is tried again once 10 minutes have passed.
            Long failed = failedAt.get(uuid + "|" + url);
            if (failed != null && clockMillis.getAsLong() - failed < RETRY_AFTER_FAILURE_MS) {
                continue;   // this exact skin already failed recently; do not hammer Mojang
            }
            if (!upload(uuid, url)) return;  // server trouble: leave the rest queued
        }
    }

    /**
     * One fetch and upload. Returns {@code false} when the server or the network is in trouble, so
     * the loop stops and backs off instead of burning through the queue.
     */
    private boolean upload(String uuid, String url) {
        byte[] face;
        try {
            byte[] skin = fetcher.fetch(url);
            face = SkinHead.face(skin);
        } catch (IOException | RuntimeException e) {
            // The skin could not be fetched or read. Not VellaNia's doing, not worth slowing down for.
            failedAt.put(uuid + "|" + url, clockMillis.getAsLong());
            return true;
        }

        HttpSender.Response r;
        try {
            r = http.put(cfg.endpoint() + "/ingest/v1/head?uuid=" + uuid,
                    cfg.token(), "image/png", face);
        } catch (IOException | RuntimeException e) {
            // Network trouble: the player goes back in the queue and the whole uploader pauses for
            // 30 s.
            requeue(uuid, url);
            return pause("could not reach VellaNia", 30);
        }

        int s = r.status();
        if (s >= 200 && s < 300) {
            synchronized (pending) {
                // Written under the pending lock because submit() reads sent there.
                sent.put(uuid, url);
            }
            // Clearing this lets the next pause be logged again.
            lastLogged = "";
            return true;
        }
        if (s == 400 || s == 413) {
            // VellaNia rejected the image itself. Re-sending the same bytes will not change that.
            failedAt.put(uuid + "|" + url, clockMillis.getAsLong());
            return true;
        }
        requeue(uuid, url);
        if (s == 429) return pause("VellaNia asked us to slow down", 30);
        // 401 and 507 wait 300 s. Any other unexpected status waits 60 s. The player is already
        // back in the queue.
        return pause("VellaNia answered HTTP " + s, s == 401 || s == 507 ? 300 : 60);
    }

    /** Put a failed player back unless a newer skin has already been queued behind it. */
    private void requeue(String uuid, String url) {
        synchronized (pending) {
            // putIfAbsent lets a newer address submitted during the upload win. The restored entry
            // goes to the back, since run() removed it.
            pending.putIfAbsent(uuid, url);
        }
    }

    private boolean pause(String why, long seconds) {
        nextAt = clockMillis.getAsLong() + seconds * 1000;
        String msg = "Player heads paused: " + why + ". Retrying in " + seconds + " s.";
        if (!msg.equals(lastLogged)) {
            lastLogged = msg;
            log.accept(msg);
        }
        // Always false, so callers can write "return pause(...)" to stop the run.
        return false;
    }

    @Override
    public void close() {
        // An injected executor belongs to the caller and is left running. After shutdown, tick()'s
        // execute() is refused, and tick() handles that.
        if (ownedIo != null) ownedIo.shutdown();
    }

    /** Fetches a Mojang texture. */
    public interface SkinFetcher {
        byte[] fetch(String url) throws IOException;
    }

    /** Reads a Mojang texture with a tight timeout and a redirect-free client. */
    public static final class JdkSkinFetcher implements SkinFetcher {
        /**
         * Redirects are not followed, so a 3xx fails as non-200 and only the normalized address is
         * ever fetched.
         */
        private final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();

        @Override
        public byte[] fetch(String url) throws IOException {
            // Re-check here as well: this is the call that actually leaves the network.
            String safe = SkinHead.normalize(url);
            if (safe == null) throw new IOException("not a Mojang texture address");

            HttpRequest req = HttpRequest.newBuilder(URI.create(safe))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "VellaNiaLink/0.1 (Minecraft)")
                    .GET()
                    .build();
            try {
                HttpResponse<InputStream> res =
                        client.send(req, HttpResponse.BodyHandlers.ofInputStream());
                if (res.statusCode() != 200) {
                    // The unread body is closed to release the connection.
                    res.body().close();
                    throw new IOException("HTTP " + res.statusCode());
                }
                try (InputStream in = res.body()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
                    byte[] buf = new byte[4096];
                    int n;
                    // read() returns -1 at end of stream. buf is never empty, so 0 does not occur
                    // here.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        // Checked after each write, so up to MAX_SKIN_BYTES plus one 4 KiB read is
                        // buffered before giving up.
                        if (out.size() > MAX_SKIN_BYTES) {
                            throw new IOException("skin too large");
                        }
                    }
                    return out.toByteArray();
                }
            } catch (InterruptedException e) {
                // The flag is restored and the interrupt surfaces as an IOException, which
                // upload() records as a failure of this skin.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
    }
}
