package com.vellania.minecraft.camrender;

import com.vellania.minecraft.HttpSender;
import com.vellania.minecraft.LinkConfig;
import com.vellania.minecraft.icons.AssetPack;
import com.vellania.minecraft.icons.IconUploader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Draws the pictures VellaNia asks for and uploads them.
 *
 * <p>Drawing runs on a background thread of its own. Requests are coalesced by
 * {@link CamRender#key}, at most {@link #MAX_QUEUE} wait at once, and at most
 * {@code perHour} pictures are drawn in any hour.
 */
public final class CamRenderer implements AutoCloseable {

    /**
     * Frame size. The same 1280/720 ratio widens the horizontal field of view in chunksFor.
     */
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;
    /** How far the camera sees, in blocks. */
    public static final int DISTANCE = 96;
    private static final float QUALITY = 0.85f;

    /** How many pictures may wait at once. */
    static final int MAX_QUEUE = 4;

    /** How long to wait for the scene to be copied before giving up. */
    static final long COLLECT_TIMEOUT_MS = 25_000;
    /** How long drawing may take before the picture is dropped. */
    static final long DRAW_BUDGET_MS = 20_000;

    /** How long to wait before trying to open the game's textures again. */
    static final long PACK_RETRY_MS = 600_000;

    private final LinkConfig cfg;
    private final HttpSender http;
    private final SceneSource scenes;
    private final IconUploader.Packs packs;
    private final int perHour;
    private final Consumer<String> log;
    private final LongSupplier clock;

    /**
     * The picture-taking so far.
     *
     * @param drawn pictures sent to VellaNia
     * @param failed problems met while drawing or sending
     * @param lastDrawMs how long one taking took, start to end
     * @param lastMainThreadMicros how much of it was on the server thread
     *     (copying chunks)
     * @param lastTicks over how many ticks that copying stretched out
     * @param lastChunks chunks copied
     * @param lastProblem the last problem, or ""
     * @param lastMaxTickMicros the longest single server-thread slice the
     *     copying took
     */
    public record Stats(
        int drawn, int failed, long lastDrawMs, long lastMainThreadMicros, int lastTicks, int lastChunks,
        String lastProblem, long lastMaxTickMicros
    ) {}

    /**
     * Also the monitor for submit, close and the worker's wait.
     */
    private final Deque<CamRender> queue = new ArrayDeque<>();
    /** When pictures were taken, to hold drawing to the budget. */
    private final Deque<Long> recent = new ArrayDeque<>();
    private final Thread worker;
    private volatile boolean running = true;

    /** The scene being gathered now, so {@link #close} can stop it. */
    private volatile CompletableFuture<SceneSource.Scene> pending;

    /**
     * looks, pack, packRetryAt, recent and lastLogged are touched only by the worker thread.
     */
    private BlockLooks looks;
    private AssetPack pack;
    private long packRetryAt;
    /** The last problem logged, to not repeat it. */
    private String lastLogged = "";
    /** Replaced whole on every change, so readers see one consistent snapshot. */
    private volatile Stats stats = new Stats(0, 0, 0, 0, 0, 0, "", 0);
    /** The largest picture that is sent. */
    static final int MAX_UPLOAD = 1572864;

    public CamRenderer(
        LinkConfig cfg, HttpSender http, SceneSource scenes, IconUploader.Packs packs, int perHour,
        Consumer<String> log
    ) {
        this(cfg, http, scenes, packs, perHour, log, System::currentTimeMillis);
    }

    CamRenderer(
        LinkConfig cfg, HttpSender http, SceneSource scenes, IconUploader.Packs packs, int perHour,
        Consumer<String> log, LongSupplier clock
    ) {
        this.cfg = cfg;
        this.http = http;
        this.scenes = scenes;
        this.packs = packs;
        // At least one picture an hour, whatever the config says.
        this.perHour = Math.max(1, perHour);
        this.log = log;
        this.clock = clock;
        this.worker = new Thread(this::loop, "VellaNiaLink-camrender");
        // Daemon, so a worker stuck drawing never holds the JVM open.
        this.worker.setDaemon(true);
        this.worker.setPriority(Thread.MIN_PRIORITY);
    }

    /** Start the drawing thread. Call once. */
    public void start() {
        worker.start();
    }

    /**
     * The picture-taking so far.
     *
     * @return the current record (a snapshot, read at one moment)
     */
    public Stats stats() {
        return stats;
    }

    /**
     * A one-line summary of {@code s}, or a line saying drawing is off when
     * {@code s} is {@code null}.
     */
    public static String statusLine(Stats s) {
        if (s == null) {
            return "Camera pictures drawn by this server: off (cam-render in the config).";
        }
        String line = "Camera pictures drawn by this server: " + s.drawn();
        if (s.drawn() > 0) {
            line += " (last took " + s.lastDrawMs() + " ms, "
                + String.format(Locale.ROOT, "%.1f", s.lastMainThreadMicros() / 1000.0)
                + " ms of it on the server thread over " + s.lastTicks() + " ticks, at most "
                + String.format(Locale.ROOT, "%.1f", s.lastMaxTickMicros() / 1000.0) + " ms in one)";
        }
        line += ".";
        if (!s.lastProblem().isEmpty()) {
            line += " Last problem: " + s.lastProblem() + ".";
        }
        return line;
    }

    /**
     * Queue the renders a reply asked for. Coalesces: a request whose key is
     * already waiting is not added again, and nothing is added to a full queue.
     *
     * @param reqs the parsed {@code cam_render}, in the order VellaNia chose
     */
    public void submit(List<CamRender> reqs) {
        synchronized (queue) {
            for (CamRender r : reqs) {
                boolean dup = false;
                // Only waiting requests are compared, not the one being drawn, so a repeat of that
                // one is queued again.
                for (CamRender q : queue) {
                    if (q.key().equals(r.key())) {
                        dup = true;
                        break;
                    }
                }
                // Beyond MAX_QUEUE, requests are dropped silently and no problem is recorded.
                if (!dup && queue.size() < MAX_QUEUE) {
                    queue.addLast(r);
                }
            }
            // Wakes the worker waiting in work().
            queue.notifyAll();
        }
    }

    @Override
    public void close() {
        // Cleared first, so every check the worker makes from here on sees the shutdown.
        running = false;
        CompletableFuture<SceneSource.Scene> p = pending;
        if (p != null) {
            p.cancel(true); // stop a copy in progress.
        }
        synchronized (queue) {
            // Dropped requests are never drawn. notifyAll wakes a worker waiting for more.
            queue.clear();
            queue.notifyAll();
        }
        // Breaks a wait() or f.get() the worker is blocked in.
        worker.interrupt();
        try {
            // Waits at most 2 s. The daemon thread may outlive this call.
            worker.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // -------------------------------------------------------------------- thread

    private void loop() {
        try {
            work();
        } finally {
            // Release the game's textures when the thread ends.
            AssetPack p = pack;
            pack = null;
            if (p != null) {
                p.close();
            }
        }
    }

    private void work() {
        while (running) {
            CamRender r;
            synchronized (queue) {
                // Looping guards against spurious wakeups.
                while (running && queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread, not just this wait.
                        return;
                    }
                }
                if (!running) {
                    return;
                }
                r = queue.pollFirst();
            }
            long now = clock.getAsLong();
            // A sliding one-hour window: timestamps older than 3,600,000 ms are dropped.
            while (!recent.isEmpty() && now - recent.peekFirst() > 3_600_000) {
                recent.pollFirst();
            }
            // A request over the budget is dropped, not requeued, and counts as a problem.
            if (recent.size() >= perHour) {
                problem("Not drawing camera view '" + r.view() + "': " + perHour
                    + " pictures this hour already (cam-render.per-hour)");
                continue;
            }
            // Recorded before drawing, so failed pictures count against the budget too.
            recent.addLast(now);
            try {
                // Other Errors end the thread, and loop() still releases the textures.
                drawAndSend(r);
            } catch (RuntimeException | LinkageError | OutOfMemoryError e) {
                // One picture's failure must not stop the thread.
                problem("Could not draw camera view '" + r.view() + "': " + e);
            }
        }
    }

    private void drawAndSend(CamRender r) {
        long t0 = System.nanoTime();
        long[] chunks = chunksFor(r.x(), r.z(), r.yaw(), r.pitch(), DISTANCE);
        CompletableFuture<SceneSource.Scene> f = scenes.collect(r, chunks);
        // Published so close() can cancel this copy.
        pending = f;
        SceneSource.Scene scene;
        try {
            scene = f.get(COLLECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Asks the source to stop copying, since its result would not be used.
            f.cancel(true);
            problem("Camera view '" + r.view() + "': the world around it could not be copied in time");
            return;
        } catch (ExecutionException e) {
            problem("Camera view '" + r.view() + "': "
                + (e.getCause() == null ? e : e.getCause().getMessage()));
            return;
        } catch (InterruptedException | CancellationException e) {
            // Interrupts and cancels come from close(), so this returns without recording a
            // problem.
            return;
        } finally {
            // Cleared on every path, including the early returns.
            pending = null;
        }
        // This also means draw() never sees an empty list, where its bounding box would stay at
        // MAX_VALUE/MIN_VALUE.
        if (scene.chunks().isEmpty()) {
            problem("Camera view '" + r.view() + "': none of the world around it could be copied (not generated yet, or not loaded: Fabric and NeoForge only use loaded chunks)");
            return;
        }
        // The deadline is on the nanoTime clock: 20,000 ms × 1,000,000 = 2×10^10 ns, counted from
        // here, not from t0.
        byte[] jpeg = draw(r, scene, System.nanoTime() + DRAW_BUDGET_MS * 1_000_000);
        // Includes the time spent waiting for the copy.
        long drawMs = (System.nanoTime() - t0) / 1_000_000;
        // If drawing finished after shutdown, nothing is sent.
        if (!running) {
            return;
        }
        if (jpeg == null) {
            problem("Camera view '" + r.view() + "': drawing took too long, or the picture could not be encoded");
            return;
        }
        send(r, jpeg, drawMs, scene);
    }

    /** Draw, or {@code null} if asked to stop first (shutdown or the budget running out). */
    byte[] draw(CamRender r, SceneSource.Scene scene, long deadline) {
        BlockLooks book = looks();
        // The grid covers every chunk the copy gathered.
        int cx0 = Integer.MAX_VALUE;
        int cz0 = Integer.MAX_VALUE;
        int cx1 = Integer.MIN_VALUE;
        int cz1 = Integer.MIN_VALUE;
        for (ChunkCopy c : scene.chunks()) {
            cx0 = Math.min(cx0, c.cx());
            cz0 = Math.min(cz0, c.cz());
            cx1 = Math.max(cx1, c.cx());
            cz1 = Math.max(cz1, c.cz());
        }
        // Only the rows within DISTANCE of the eye, clamped to the world's height.
        int eye = (int) Math.floor(r.y());
        // E.g. eye 70, world -64..320, DISTANCE 96: yLo = -26, yHi = 166. yLo always lies within
        // [minY, maxY].
        int yLo = Math.max(scene.minY(), Math.min(scene.maxY(), eye - DISTANCE));
        // Never below yLo. With the eye far above the world, both end up at maxY.
        int yHi = Math.max(yLo, Math.min(scene.maxY(), eye + DISTANCE));
        BooleanSupplier stop = () -> !running || System.nanoTime() > deadline;
        VoxelWorld w = VoxelWorld.build(
            scene.chunks(), cx0, cz0, cx1 - cx0 + 1, cz1 - cz0 + 1, yLo, yHi,
            scene.kind() == SceneSource.Kind.OVERWORLD, stop);
        // A stop during build, or right after it, abandons the picture.
        if (stop.getAsBoolean()) {
            return null;
        }
        // Indexed by the world's state ids. The world's own key, map colour and solid tables feed
        // each look.
        BlockLooks.Look[] byId = new BlockLooks.Look[w.keys.size()];
        byId[0] = new BlockLooks.Look(); // air
        for (int i = 1; i < byId.length; i++) {
            byId[i] = book.look(w.keys.get(i), w.mapColors.get(i), w.solids.get(i));
        }
        // A camera inside solid blocks is lifted until it is out, at most 64 blocks.
        double ey = r.y();
        // At most 64 steps, so ey ends between r.y() and r.y() + 64, in whole blocks.
        for (int up = 0; up < 64 &&
            BlockLooks.opaqueCube(byId[w.id((int) Math.floor(r.x()), (int) Math.floor(ey),
                (int) Math.floor(r.z()))]); ey += 1, up++) {
            // lifting happens in the loop header.
        }
        Raytracer rt = new Raytracer(w, byId, book, scene.kind(), scene.dayTime(), DISTANCE);
        // null when stop fires mid-render.
        int[] rgb = rt.render(r.x(), ey, r.z(), r.yaw(), r.pitch(), WIDTH, HEIGHT, stop);
        if (rgb == null) {
            return null;
        }
        return encode(rgb, WIDTH, HEIGHT);
    }

    /**
     * The frame as a JPEG at {@link #QUALITY}. If that fails, as a PNG; a PNG
     * larger than {@link #MAX_UPLOAD} is halved once in each direction and
     * tried again. {@code null} if nothing usable results.
     */
    static byte[] encode(int[] rgb, int w, int h) {
        try {
            // Any failure here, including there being no JPEG writer at all, falls back to PNG.
            return jpeg(rgb, w, h);
        } catch (IOException | RuntimeException | LinkageError e) {
            try {
                byte[] png = png(rgb, w, h);
                if (png.length <= MAX_UPLOAD) {
                    return png;
                }
                // An odd width or height drops the last column or row. E.g. 1280×720 becomes
                // 640×360.
                int hw = w / 2;
                int hh = h / 2;
                int[] half = new int[hw * hh];
                for (int y = 0; y < hh; y++) {
                    for (int x = 0; x < hw; x++) {
                        // The four pixels of one 2×2 block. Each channel is averaged with
                        // truncation, and any alpha is dropped.
                        int a = rgb[2 * y * w + 2 * x];
                        int b = rgb[2 * y * w + 2 * x + 1];
                        int c = rgb[(2 * y + 1) * w + 2 * x];
                        int d = rgb[(2 * y + 1) * w + 2 * x + 1];
                        int r = (((a >> 16) & 0xff) + ((b >> 16) & 0xff) + ((c >> 16) & 0xff) + ((d >> 16) & 0xff)) / 4;
                        int g = (((a >> 8) & 0xff) + ((b >> 8) & 0xff) + ((c >> 8) & 0xff) + ((d >> 8) & 0xff)) / 4;
                        int bl = ((a & 0xff) + (b & 0xff) + (c & 0xff) + (d & 0xff)) / 4;
                        half[y * hw + x] = (r << 16) | (g << 8) | bl;
                    }
                }
                png = png(half, hw, hh);
                // If it is still too big after one halving, nothing is sent.
                return png.length <= MAX_UPLOAD ? png : null;
            } catch (IOException | RuntimeException | LinkageError e2) {
                return null;
            }
        }
    }

    /** The frame as a PNG. */
    static byte[] png(int[] rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        // This is only the initial capacity, and the stream grows past 1 MiB as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 20);
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    /**
     * The block looks: with the game's textures when they can be opened, plain
     * colours otherwise, trying again after {@link #PACK_RETRY_MS}.
     */
    private BlockLooks looks() {
        // Once textures load, they are kept for good. Plain colours are retried only once
        // packRetryAt has passed.
        if (looks != null && (looks.hasTextures() || clock.getAsLong() < packRetryAt)) {
            return looks;
        }
        try {
            // A null packs source means plain colours, retried every PACK_RETRY_MS.
            pack = packs == null ? null : packs.open();
            if (pack != null && pack.jars() == 0) {
                pack.close(); // no jars: nothing to read textures from.
                pack = null;
            }
        } catch (IOException | RuntimeException e) {
            pack = null;
        }
        // The next attempt is 600,000 ms (10 minutes) from now.
        if (pack == null) {
            packRetryAt = clock.getAsLong() + PACK_RETRY_MS;
            problem("Camera pictures use plain block colours for now: the game's textures are not available");
        }
        // Rebuilt on every attempt, with pack null for plain colours.
        looks = new BlockLooks(pack);
        return looks;
    }

    /** Post the picture to VellaNia, and remember the result, good or bad. */
    private void send(CamRender r, byte[] jpeg, long drawMs, SceneSource.Scene scene) {
        // Both values are URL-encoded as query parameters.
        String url = cfg.endpoint() + "/ingest/v1/cam-render"
            + "?player=" + URLEncoder.encode(r.player(), StandardCharsets.UTF_8)
            + "&view=" + URLEncoder.encode(r.view(), StandardCharsets.UTF_8);
        Stats s = stats;
        try {
            // encode() may fall back to PNG; tell it by its signature.
            boolean isPng = jpeg.length > 4 && (jpeg[0] & 0xff) == 0x89 && jpeg[1] == 0x50;
            HttpSender.Response res = http.put(url, cfg.token(), isPng ? "image/png" : "image/jpeg", jpeg);
            // Any 2xx counts as sent.
            if (res.status() >= 200 && res.status() < 300) {
                stats = new Stats(s.drawn() + 1, s.failed(), drawMs, scene.mainThreadNanos() / 1_000,
                    scene.ticks(), scene.chunks().size(), "", scene.maxTickNanos() / 1_000);
                // Log the first few pictures, with what they cost.
                if (s.drawn() < 3) {
                    // s.drawn() is the count before this picture, so only the first three are
                    // logged.
                    log.accept("Drew camera view '" + r.view() + "' in " + drawMs + " ms ("
                        + scene.chunks().size() + " chunks copied, " + String.format(Locale.ROOT, "%.1f", scene.mainThreadNanos() / 1e6)
                        + " ms on the server thread over " + scene.ticks() + " ticks, at most "
                        + String.format(Locale.ROOT, "%.1f", scene.maxTickNanos() / 1e6) + " ms in one) and sent it to VellaNia.");
                }
                // Lets the next problem be logged even if it repeats the one before this success.
                lastLogged = "";
            } else if (res.status() == 409 || res.status() == 404) {
                // 409 and 404 are not counted as problems.
                stats = new Stats(s.drawn(), s.failed(), drawMs, scene.mainThreadNanos() / 1_000,
                    scene.ticks(), scene.chunks().size(), "", scene.maxTickNanos() / 1_000);
            } else {
                // Any other status counts as a failure.
                problem("VellaNia did not take the picture of '" + r.view() + "' (HTTP " + res.status() + ")");
            }
        } catch (IOException | RuntimeException e) {
            // Only the exception's class name is logged, not its message.
            problem("Could not send the picture of '" + r.view() + "': " + e.getClass().getSimpleName());
        }
    }

    /** Remember a problem, and log it once while it lasts. */
    private void problem(String msg) {
        Stats s = stats;
        // failed counts every problem. Only the logging is deduplicated.
        stats = new Stats(s.drawn(), s.failed() + 1, s.lastDrawMs(), s.lastMainThreadMicros(),
            s.lastTicks(), s.lastChunks(), msg, s.lastMaxTickMicros());
        // Consecutive identical messages are logged once, but an alternating pair logs every time.
        if (!msg.equals(lastLogged)) {
            lastLogged = msg;
            log.accept(msg + ".");
        }
    }

    /**
     * The chunks worth copying, nearest first: those within {@code dist}
     * blocks that are either close by, in front within the horizontal field of
     * view plus a margin, or any of them when looking steeply up or down.
     */
    static long[] chunksFor(double x, double z, float yaw, float pitch, int dist) {
        double half = Math.toRadians(35);
        // tan(35°) × 1280/720 ≈ 1.245, and atan of that ≈ 51.2°. Adding the 12° margin gives about
        // 63.2° either side of forward.
        double hfov = Math.atan(Math.tan(half) * WIDTH / HEIGHT) + Math.toRadians(12);
        // When looking steeply up or down, every chunk within dist is taken.
        boolean all = Math.abs(pitch) > 50;
        double yawR = Math.toRadians(yaw);
        // Forward direction: yaw 0 faces +z, and yaw 90 faces -x.
        double fx = -Math.sin(yawR);
        double fz = Math.cos(yawR);
        // >> 4 floors for negatives too, so block -1 is in chunk -1.
        int ccx = (int) Math.floor(x) >> 4;
        int ccz = (int) Math.floor(z) >> 4;
        // E.g. dist 96 gives r = 7, a 15×15 square of 225 candidates.
        int r = dist / 16 + 1;
        Map<Long, Double> pick = new LinkedHashMap<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int cx = ccx + dx;
                int cz = ccz + dz;
                // The nearest point of the chunk's square to the camera. near is 0 for the
                // camera's own chunk.
                double nx = Math.max(cx * 16, Math.min(x, cx * 16 + 16)) - x;
                double nz = Math.max(cz * 16, Math.min(z, cz * 16 + 16)) - z;
                double near = Math.sqrt(nx * nx + nz * nz);
                if (near > dist) {
                    continue;
                }
                // Chunks within 24 blocks are always taken, whatever the direction.
                boolean in = all || near < 24;
                // Otherwise in if a corner or the centre is within the field of view.
                for (int corner = 0; !in && corner < 5; corner++) {
                    // Bit 0 of corner picks the x edge and bit 1 the z edge. Corner 4 is the
                    // centre.
                    double px = (corner == 4 ? cx * 16 + 8 : cx * 16 + (corner & 1) * 16) - x;
                    double pz = (corner == 4 ? cz * 16 + 8 : cz * 16 + (corner >> 1) * 16) - z;
                    double len = Math.sqrt(px * px + pz * pz);
                    // A point at the camera itself has no direction, so the chunk is taken.
                    if (len < 1e-6) {
                        in = true;
                        break;
                    }
                    double cos = (px * fx + pz * fz) / len;
                    in = cos >= Math.cos(hfov);
                }
                if (in) {
                    pick.put(SceneSource.pack(cx, cz), near);
                }
            }
        }
        List<Map.Entry<Long, Double>> list = new ArrayList<>(pick.entrySet());
        // List.sort is stable, so equal distances keep their scan order.
        list.sort(Map.Entry.comparingByValue());
        long[] out = new long[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = list.get(i).getKey();
        }
        return out;
    }

    /** The JPEG, at {@link #QUALITY}. */
    static byte[] jpeg(int[] rgb, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, rgb, 0, w);
        // next() throws when no JPEG writer exists, and encode() then falls back to PNG.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try {
            ImageWriteParam p = writer.getDefaultWriteParam();
            // Explicit mode must be set before setCompressionQuality may be called.
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(QUALITY);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 18);
            try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, null), p);
            }
            return bos.toByteArray();
        } finally {
            // Released on every path, success or failure.
            writer.dispose();
        }
    }
}
