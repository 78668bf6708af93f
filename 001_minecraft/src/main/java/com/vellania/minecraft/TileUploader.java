package com.vellania.minecraft;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
 * Keeps a coalescing pending set of map tiles and hands uploads to a small
 * worker, pausing with backoff when the server refuses or cannot be reached.
 */
public final class TileUploader implements AutoCloseable {

  static final int MAX_PENDING = 3_000;          // oldest waiting tiles are dropped beyond this
  static final int PER_RUN = 8;                  // uploads per worker run
  static final int MAX_BACKOFF_SECONDS = 300;

  private final LinkConfig cfg;
  private final HttpSender http;
  private final Consumer<String> log;
  private final LongSupplier clockMillis;
  private final Executor io;
  private final ExecutorService ownedIo;

  /** {@code x}/{@code z} are tile coordinates. */
  public record Key(String dim, int x, int z) {}

  private final Map<Key, byte[]> pending = new LinkedHashMap<>();
  private final AtomicBoolean inFlight = new AtomicBoolean();
  /**
   * Written by the worker and read by tick() on the caller's thread. failures and lastLogged are
   * only touched inside a run, and inFlight allows one run at a time.
   */
  private volatile long nextAt;
  private int failures;
  private String lastLogged = "";

  public TileUploader(LinkConfig cfg, Consumer<String> log) {
    this(cfg, new JdkHttpSender(), log, System::currentTimeMillis, null);
  }

  /** A {@code null} executor gets an owned single daemon thread, shut down on close. */
  TileUploader(LinkConfig cfg, HttpSender http, Consumer<String> log,
               LongSupplier clockMillis, Executor io) {
    this.cfg = cfg;
    this.http = http;
    this.log = log;
    this.clockMillis = clockMillis;
    if (io == null) {
      this.ownedIo = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaLink-tiles");
        t.setDaemon(true);
        return t;
      });
      this.io = ownedIo;
    } else {
      this.ownedIo = null;
      this.io = io;
    }
  }

  /** The newest state of a tile replaces anything already waiting for it. */
  public void submit(String dim, int x, int z, byte[] png) {
    synchronized (pending) {
      Key k = new Key(dim, x, z);
      // Removing before putting moves a resubmitted tile to the back. A plain put would keep its
      // old place in the queue.
      pending.remove(k);
      pending.put(k, png);
      // Eviction takes from the front, which holds the tiles that have gone longest without a
      // resubmit.
      while (pending.size() > MAX_PENDING) {
        Iterator<Key> it = pending.keySet().iterator();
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

  /** Starts a worker run when configured, not backing off and none is in flight; sends run off the caller's thread. */
  public void tick() {
    if (!cfg.isConfigured() || cfg.problem() != null || pending() == 0) return;
    if (clockMillis.getAsLong() < nextAt) return;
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
      // If the executor rejects the task, the flag is cleared here, or no later tick could ever
      // start a run.
      inFlight.set(false);
    }
  }

  private void run() {
    for (int sent = 0; sent < PER_RUN; sent++) {
      Key key;
      byte[] png;
      synchronized (pending) {
        Iterator<Map.Entry<Key, byte[]>> it = pending.entrySet().iterator();
        // The head is read but not removed. It leaves the queue only in done(), so after a failure
        // it is retried first.
        if (!it.hasNext()) return;
        Map.Entry<Key, byte[]> e = it.next();
        key = e.getKey();
        png = e.getValue();
      }
      if (!uploadOne(key, png)) return;
    }
  }

  /** {@code false} = stop for this run and let the backoff deadline decide. */
  private boolean uploadOne(Key key, byte[] png) {
    String url = cfg.endpoint() + "/ingest/v1/tile?dim=" + URLEncoder.encode(key.dim(), StandardCharsets.UTF_8)
        + "&x=" + key.x() + "&z=" + key.z();
    HttpSender.Response r;
    try {
      r = http.put(url, cfg.token(), "image/png", png);
    } catch (IOException | RuntimeException e) {
      stop("could not reach VellaNia (" + e.getClass().getSimpleName() + ")", backoff());
      return false;
    }
    int s = r.status();
    if (s >= 200 && s < 300) {
      failures = 0;
      lastLogged = "";
      done(key, png);
      return true;
    }
    if (s == 400 || s == 413) {
      // The server refused these bytes; drop them so they do not hold the queue.
      done(key, png);
      note("VellaNia refused a map tile (HTTP " + s + "); it was skipped");
      return true;
    }
    if (s == 507) {
      stop("VellaNia says this server's map is full; map uploads are paused", 600);
      return false;
    }
    if (s == 401) {
      stop("VellaNia did not accept the token for map tiles", MAX_BACKOFF_SECONDS);
    } else if (s == 429) {
      stop("VellaNia asked us to slow down", retryAfter(r.retryAfter()));
    } else {
      stop("VellaNia answered HTTP " + s + " to a map tile", backoff());
    }
    return false;
  }

  private void done(Key key, byte[] png) {
    synchronized (pending) {
      // This removes the entry only if it still holds these exact bytes. A newer submit made
      // during the upload stays queued.
      pending.remove(key, png);
    }
  }

  private void stop(String message, long waitSeconds) {
    failures++;
    nextAt = clockMillis.getAsLong() + waitSeconds * 1000L;
    note("Map upload paused: " + message + ". Retrying in " + waitSeconds + " s");
  }

  private void note(String message) {
    // Only repeats of the same message are suppressed. A success clears lastLogged, so the same
    // failure after recovery is logged again.
    if (!message.equals(lastLogged)) {
      lastLogged = message;
      log.accept(message + ".");
    }
  }

  private long backoff() {
    // backoff() is evaluated before stop() increments failures. The waits are 10, 20, 40, 80 and
    // 160 s, then 320 s capped to 300.
    return Math.min(MAX_BACKOFF_SECONDS, 10L << Math.min(failures, 5));
  }

  /** Clamps a Retry-After value; a missing or bogus header falls back to 30 seconds. */
  private static long retryAfter(String header) {
    try {
      // For example "0" gives 1 and "900" gives 300. A null header or a date form throws and falls
      // back to 30.
      return Math.max(1, Math.min(Long.parseLong(header.trim()), MAX_BACKOFF_SECONDS));
    } catch (RuntimeException e) {
      return 30;
    }
  }

  @Override
  public void close() {
    // A supplied executor belongs to the caller and is left running.
    if (ownedIo != null) ownedIo.shutdown();
  }
}
