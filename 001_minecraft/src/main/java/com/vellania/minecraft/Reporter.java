package com.vellania.minecraft;

import com.vellania.minecraft.camrender.CamRender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reporter: every {@code interval_seconds} it snapshots the server and POSTs it to
 * VellaNia's {@code /ingest/v1/report}. It never retries a failed network call in a tight
 * loop; it backs off 10, 20, 40, ... up to five minutes.
 *
 * <p>The snapshot is taken in {@link #tick()}, on the caller's thread. The POST itself runs
 * on a background thread.
 */
public final class Reporter implements AutoCloseable {

    /** A queue cap. A server that produces events faster than the interval can send them
     *  forgets the oldest ones. */
    static final int MAX_QUEUED_EVENTS = 500;

    /** Cap on one batch's size. Drains in several batches. */
    static final int MAX_EVENTS_PER_BATCH = 200;

    /** The longest the reporter waits between attempts while failing. */
    static final int MAX_BACKOFF_SECONDS = 300;

    /** The longest the interval may be while voice is on. */
    static final int VOICE_MAX_INTERVAL_SECONDS = 20;

    /** Minimum gap between attempts made early only to deliver queued chat. */
    static final long CHAT_GAP_MS = 2000L;

    /** The {@code next_in} VellaNia sends back, so the two sides agree on the interval. */
    private static final Pattern NEXT_IN = Pattern.compile(
            "\"next_in\"\\s*:\\s*(\\d+)");

    /** A snapshot, cheap to hand to the I/O thread. */
    private record Batch(
            ServerInfo server,
            List<PlayerInfo> players,
            List<Map<String, Object>> events,
            Map<String, ModPresence.Facts> mods,
            List<Map<String, Object>> chat) {}

    // Queued events, guarded by their own monitor.
    private final Deque<Map<String, Object>> events = new ArrayDeque<>();

    private final LinkConfig cfg;
    private final PlatformBridge bridge;
    private final HttpSender http;
    private final Consumer<String> log;
    private final LongSupplier clockMillis;
    private final Executor io;
    private final ExecutorService ownedIo;

    /** True while a POST is in flight, so one slow send never overlaps the next one. */
    private final AtomicBoolean inFlight = new AtomicBoolean();

    private volatile long nextSendAt;        // clock; 0 = as soon as there is something to say
    private volatile long lastOkAt;          // clock of the last accepted report
    private volatile boolean everOk;
    private volatile String problem = "";    // shown to an admin asking /vellania status
    private String lastLogged = "";          // so a repeating failure logs once
    private int failures;
    private volatile boolean configProblemLogged;
    /** Where a returned {@code "guild"} goes. Read on the I/O thread, hence volatile. */
    private volatile Consumer<String> guildHandler;
    /** Last accepted {@code "guild"}, so a handler set after a send still gets it. */
    private volatile String guild;
    /** Where a returned {@code "cam_refresh"} goes. Same threading as the guild handler. */
    private volatile Consumer<List<CamRefresh>> camRefresh;
    /** Where returned link offers go, the same way. */
    private volatile Consumer<List<LinkOffer>> linkOffers;

    /** Plugin build facts sent with each report, or null when unknown. */
    private volatile BuildInfo build;
    /** Where a returned {@code "update"} offer goes: the updater. */
    private volatile Consumer<Updater.Offer> updates;
    /** Where returned {@code "cam_render"} requests go: the map camera. */
    private volatile Consumer<List<CamRender>> camRender;
    /** Binary-mod facts for one player, or null when this platform cannot know. */
    private volatile Function<PlayerInfo, ModPresence.Facts> modFacts;

    /** Player chat waiting to be sent to VellaNia. */
    private final ChatBridge.Queue chat = new ChatBridge.Queue();
    /** Sending player chat: the local {@code chat_out} setting. */
    private volatile boolean chatOutAllowed;
    /** Receiving chat: the local {@code chat_in} setting. */
    private volatile boolean chatInAllowed;
    /** The latest reply's own {@code "chat_out"} answer: whether a VellaNia channel wants
     *  this server's chat. */
    private volatile boolean chatOutAsked;
    /** Chat waiting is sent between intervals only {@link #CHAT_GAP_MS} after the last
     *  attempt. */
    private volatile long lastAttemptAt;
    /** True after a failed report, so queued chat does not trigger early sends while the
     *  report is backing off. */
    private volatile boolean backingOff;

    /** The live hidden-user test, or null when no platform gave one. */
    private volatile Predicate<String> hidden;
    /** Whether this server's voice is on. */
    private volatile BooleanSupplier voiceOn;
    /** Whether a player's voice is switched off, by UUID. */
    private volatile Predicate<String> voiceOff;

    /**
     * Null is allowed and leaves the plugin_version, loader and mc keys out of later reports.
     */
    public void setBuild(final BuildInfo build) { this.build = build; }

    /** The handler runs on the I/O thread. */
    public void onUpdate(final Consumer<Updater.Offer> handler) { this.updates = handler; }

    /** The handler runs on the I/O thread, like the others. */
    public void onGuild(final Consumer<String> handler) {
        this.guildHandler = handler;
        // A code already received is passed to the new handler at once.
        final String g = guild;
        // When a code is already held, the new handler gets it once right here, on the caller's
        // thread rather than the I/O thread.
        if (handler != null && g != null) { handler.accept(g); }
    }
    /** The last returned server code, or null. */
    public String guild() { return guild; }
    public void onLinkOffers(final Consumer<List<LinkOffer>> handler) { this.linkOffers = handler; }

    /** Reads the binary-mod facts for one player while the snapshot is taken; may return null. */
    public void setModFacts(final Function<PlayerInfo, ModPresence.Facts> facts) {
        this.modFacts = facts;
    }

    /** The handler runs on the I/O thread, like the guild handler. */
    public void onCamRefresh(final Consumer<List<CamRefresh>> handler) {
        this.camRefresh = handler;
    }

    /** As {@link #onCamRefresh}; while set, reports tell VellaNia this server can render. */
    public void onCamRender(final Consumer<List<CamRender>> handler) { this.camRender = handler; }

    /** Production wiring: real JDK HTTP, the system clock, an I/O thread of our own. */
    public Reporter(final LinkConfig cfg, final PlatformBridge bridge,
                    final Consumer<String> log) {
        // A null executor makes the other constructor create a daemon I/O thread, which close()
        // later shuts down.
        this(cfg, bridge, new JdkHttpSender(), log, System::currentTimeMillis, null);
    }

    Reporter(final LinkConfig cfg, final PlatformBridge bridge, final HttpSender http,
             final Consumer<String> log, final LongSupplier clockMillis, final Executor io) {
        this.cfg = cfg;
        this.bridge = bridge;
        this.http = http;
        this.log = log;
        this.clockMillis = clockMillis;
        // Only an executor made here is owned. A supplied one is never shut down by close().
        if (io == null) {
            ownedIo = Executors.newSingleThreadExecutor(r -> {
                final Thread t = new Thread(r, "VellaNiaLink-io");
                // Daemon, so a pending send cannot keep the JVM alive at exit.
                t.setDaemon(true);
                return t;
            });
            this.io = ownedIo;
        } else {
            ownedIo = null;
            this.io = io;
        }
    }

    /** The server's voice switch and the per-player voice-off test. */
    public void setVoice(final BooleanSupplier on, final Predicate<String> off) {
        this.voiceOn = on;
        this.voiceOff = off;
    }

    /** The local chat settings. Turning {@code toVellaNia} off also drops anything queued
     *  unsent. */
    public void setChat(final boolean toVellaNia, final boolean fromVellaNia) {
        this.chatOutAllowed = toVellaNia;
        this.chatInAllowed = fromVellaNia;
        // Lines still queued would otherwise go out once chat was allowed again.
        if (!toVellaNia) { chat.clear(); }
    }

    /** The reply's {@code chat_out} answer, as last read. */
    public boolean chatOutAsked() { return this.chatOutAsked; }

    public int queuedChat() { return chat.size(); }

    /** Called when a player speaks. Returns whether the line was queued: not when chat is
     *  off on either side, not for a hidden player, and not when the queue refuses it. */
    public boolean chat(final String uuid, final String name, final String text) {
        // chatOutAsked stays false until a 2xx reply carries "chat_out": true, so lines spoken
        // before the first accepted report are refused.
        if (!chatOutAllowed || !chatOutAsked || uuid == null) { return false; }
        final Predicate<String> h = hidden;
        try {
            // A throwing hidden test refuses the line rather than risk sending a hidden player's
            // chat.
            if (h != null && h.test(uuid)) { return false; }
        } catch (final RuntimeException e) { return false; }
        return chat.add(uuid, name, text, clockMillis.getAsLong());
    }

    /** The hidden-user test. */
    public void setHidden(final Predicate<String> hidden) { this.hidden = hidden; }

    /**
     * Precondition: hidden is non-null. send calls this only after checking that.
     */
    private Set<String> hiddenSet(final Batch b) {
        final Set<String> out = new HashSet<>();
        for (final PlayerInfo p : b.players()) {
            if (hidden.test(p.uuid())) { out.add(p.uuid()); }
        }
        return out;
    }

    /** Queues one event. Never blocks for long. */
    public void event(final String type, final String uuid, final String name,
                      final Map<String, Object> data) {
        final Map<String, Object> e = new LinkedHashMap<>();
        // Random per event, so a requeued event keeps the same id on every attempt.
        e.put("id", UUID.randomUUID().toString());  // dedupes if a send is retried
        // Seconds, not milliseconds.
        e.put("ts", clockMillis.getAsLong() / 1000L);
        e.put("type", type);
        e.put("uuid", uuid == null ? "" : uuid);
        e.put("name", name == null ? "" : name);
        // A hidden user's world and coords do not leave the server, events included.
        Map<String, Object> clean = data == null ? Map.of() : data;
        // Checked at queue time. scrub checks again at send time for a player hidden in between.
        if (hidden != null && uuid != null && hidden.test(uuid) && !clean.isEmpty()) {
            clean = new LinkedHashMap<>(clean);
            for (final String k : new String[] {"world", "dim", "x", "y", "z"}) {
                clean.remove(k);
            }
        }
        e.put("data", clean);
        synchronized (events) {
            events.addLast(e);
            // At the cap the oldest event is dropped, so the queue holds at most 500.
            while (events.size() > MAX_QUEUED_EVENTS) { events.removeFirst(); }
        }
    }

    /** Called regularly from the server thread. Cheap until a report is due. */
    public void tick() {
        if (!cfg.isConfigured()) { return; }

        // A config problem stops reporting and is logged once per run. The flag is never reset.
        final String bad = cfg.problem();
        if (bad != null) {
            problem = bad;
            if (!configProblemLogged) {
                configProblemLogged = true;
                log.accept("Not reporting: " + bad + ".");
            }
            return;
        }

        final long now = clockMillis.getAsLong();
        // Queued chat may send before the interval is up, but never while backing off and
        // never sooner than CHAT_GAP_MS after the last attempt.
        final boolean chatDue = !backingOff && !chat.isEmpty()
                && now - lastAttemptAt >= CHAT_GAP_MS;
        // && binds tighter than ||, so the flag is claimed only once a send is due. A tick that is
        // not due returns without touching inFlight. A due tick that finds a send in flight also
        // returns.
        if (now < nextSendAt && !chatDue || !inFlight.compareAndSet(false, true)) { return; }

        // Set before the snapshot, so a failed snapshot still counts toward the chat gap.
        lastAttemptAt = now;
        final Batch batch;
        try {
            batch = snapshot(false);
        } catch (final RuntimeException e) {
            // Re-raising it would kill the tick task for the rest of the run.
            inFlight.set(false);
            // A null batch means nothing is requeued. Events already drained by a snapshot that
            // threw are not put back.
            fail("could not read the server state: " + e, 30, null);
            return;
        }
        try {
            // The flag is released on the I/O thread, only after the send and its reply handling
            // finish.
            io.execute(() -> {
                try { send(batch); }
                finally { inFlight.set(false); }
            });
        } catch (final RuntimeException e) {
            // The executor has refused work. Give the flag back, or nothing would ever
            // send again this run.
            inFlight.set(false);
        }
    }

    /** Blocking final report for plugin disable, sent on the caller's thread. */
    public void flushOnShutdown() {
        if (!cfg.isConfigured() || cfg.problem() != null) { return; }
        // Runs without claiming inFlight, so it can overlap a send already on the I/O thread.
        try { send(snapshot(true)); }
        catch (final RuntimeException e) {
            log.accept("Could not send the final report: " + e);
        }
    }

    /** For /vellania status. */
    public Status status() {
        final int queued;
        synchronized (events) { queued = events.size(); }
        return new Status(cfg.isConfigured(), everOk, lastOkAt, problem, queued);
    }

    /** Stops the I/O thread if this reporter created it. */
    @Override
    public void close() {
        // shutdown() lets a send already queued finish. The thread is not interrupted.
        if (ownedIo != null) { ownedIo.shutdown(); }
    }

    private Batch snapshot(final boolean shuttingDown) {
        // On shutdown no players are sent: they are about to be gone.
        final List<PlayerInfo> players = shuttingDown ? List.of() : bridge.onlinePlayers();

        final ServerInfo server = bridge.serverInfo();

        final List<Map<String, Object>> drained = new ArrayList<>();
        synchronized (events) {
            // At most 200 events per report. The rest wait for later reports: 450 queued go out as
            // 200, 200 and 50.
            while (!events.isEmpty() && drained.size() < MAX_EVENTS_PER_BATCH) {
                drained.add(events.removeFirst());
            }
        }
        // Binary-mod facts are read one at a time: a throwing lookup must take out only its
        // own player's facts, never the whole report.
        final Map<String, ModPresence.Facts> mods = new HashMap<>();
        final Function<PlayerInfo, ModPresence.Facts> f = modFacts;
        if (f != null) {
            for (final PlayerInfo p : players) {
                try {
                    final ModPresence.Facts facts = f.apply(p);
                    if (facts != null) { mods.put(p.uuid(), facts); }
                } catch (final RuntimeException ignored) {}
            }
        }
        // Chat is only peeked here; it leaves the queue once a reply accepts it.
        return new Batch(server, players, drained, mods, chatOutAllowed
                ? chat.peek(clockMillis.getAsLong(), hidden)
                : List.of());
    }

    /** The hidden-user scrub for queued events: an event must not carry a world or
     *  coordinate for a player who is hidden by the time it is sent. */
    private List<Map<String, Object>> scrub(final List<Map<String, Object>> list) {
        // Copies rather than edits. The queued data map may be the caller's own map, which event()
        // stores unchanged for a player who was not hidden.
        final List<Map<String, Object>> out = new ArrayList<>(list.size());
        for (final Map<String, Object> e : list) {
            // Events with an empty uuid are never scrubbed. Precondition: hidden is non-null, as
            // send checks.
            if (e.get("uuid") instanceof final String u && !u.isEmpty() && hidden.test(u)
                    && e.get("data") instanceof final Map<?, ?> d) {
                final Map<String, Object> copy = new LinkedHashMap<>(e);
                final Map<Object, Object> data = new LinkedHashMap<>(d);
                for (final String k : new String[] {"world", "dim", "x", "y", "z"}) {
                    data.remove(k);
                }
                copy.put("data", data);
                out.add(copy);
            } else {
                out.add(e);
            }
        }
        return out;
    }

    /** Runs on the I/O thread, or on the caller's thread at shutdown. */
    private void send(Batch b) {
        if (hidden != null) {
            // The scrubbed copies replace the events, so a failed send requeues the scrubbed
            // versions.
            b = new Batch(b.server(), b.players(), scrub(b.events()), b.mods(), b.chat());
        }
        final Map<String, Object> json = toJson(b, hidden == null ? Set.of() : hiddenSet(b));
        if (json.get("server") instanceof final Map<?, ?> server) {
            @SuppressWarnings("unchecked") final Map<String, Object> srv =
                    (Map<String, Object>) server;
            // These flags are added only when true. Absent means off.
            if (chatOutAllowed) { srv.put("chat_out_ok", true); }
            if (chatInAllowed) { srv.put("chat_in_ok", true); }
            final BuildInfo bi = build;
            if (bi != null) {
                srv.put("plugin_version", bi.version());
                srv.put("loader", bi.loader());
                srv.put("mc", bi.mc());
            }
        }
        // Tells VellaNia this server can draw map renders.
        if (camRender != null && json.get("server") instanceof final Map<?, ?> server) {
            @SuppressWarnings("unchecked") final Map<String, Object> srv =
                    (Map<String, Object>) server;
            srv.put("cam_render", 1);
        }
        // Runs after the server map is complete, because it adds to that same map.
        addVoice(json);
        final String body = Json.write(json);
        try {
            final HttpSender.Response r = http.post(
                    cfg.endpoint() + "/ingest/v1/report", cfg.token(),
                    body.getBytes(StandardCharsets.UTF_8));
            handle(r, b);
        } catch (final IOException | RuntimeException e) {
            // The batch's events go back to the queue for the next attempt.
            fail("could not reach VellaNia (" + describe(e) + ")", backoff(), b);
        }
    }

    private void handle(final HttpSender.Response r, final Batch b) {
        final int s = r.status();
        // Any 2xx is accepted. The reply body is read only on this path.
        if (s >= 200 && s < 300) {
            failures = 0;
            backingOff = false;
            problem = "";
            // Accepted: the chat lines sent in this batch are done.
            chat.remove(b.chat());
            // This runs after the removal. A "not asked" answer then clears only lines added since
            // the batch was taken.
            readChatOut(r.body());
            long wait = cfg.intervalSeconds();
            // VellaNia may ask for a longer interval, capped at the longest backoff.
            final Matcher m = NEXT_IN.matcher(r.body() == null ? "" : r.body());
            if (m.find()) {
                // next_in can only lengthen the wait and is capped at 300 s. With a 60 s interval,
                // next_in 120 gives 120, 900 gives 300, and 30 gives 60.
                wait = Math.max(wait, Math.min(Long.parseLong(m.group(1)), MAX_BACKOFF_SECONDS));
            }
            // Voice needs fresher data, but only while it is on.
            final BooleanSupplier vo = voiceOn;
            if (vo != null && vo.getAsBoolean()) {
                // Applied after next_in, so voice wins. With voice on, a next_in of 120 still
                // gives 20 s.
                wait = Math.min(wait, VOICE_MAX_INTERVAL_SECONDS);
            }
            final long now = clockMillis.getAsLong();
            nextSendAt = now + wait * 1000L;
            lastOkAt = now;
            // Logs on the first success, and again on the first success after a logged failure.
            if (!everOk || !lastLogged.isEmpty()) {
                log.accept("Reporting to VellaNia.");
            }
            everOk = true;
            lastLogged = "";
            // Only a changed server code is passed on.
            final String g = ServerNotice.fromReply(r.body());
            // The code is stored even with no handler set, so onGuild can pass it on later.
            if (g != null && !g.equals(guild)) {
                guild = g;
                final Consumer<String> gh = guildHandler;
                if (gh != null) {
                    try { gh.accept(g); }
                    catch (final RuntimeException e) {
                        // A failing handler must not stop the rest of the reply.
                        log.accept("Could not pass on the VellaNia server: " + describe(e));
                    }
                }
            }
            // Each reply handler is guarded separately, so one that throws does not stop the later
            // ones.
            final Consumer<List<CamRefresh>> cr = camRefresh;
            if (cr != null) {
                final List<CamRefresh> asked =
                        CamRefresh.fromReply(r.body());
                if (!asked.isEmpty()) {
                    try { cr.accept(asked); }
                    catch (final RuntimeException e) {
                        log.accept("Could not pass on a camera request: " + describe(e));
                    }
                }
            }
            final Consumer<List<CamRender>> rr = camRender;
            if (rr != null) {
                final List<CamRender> draw = CamRender.fromReply(r.body());
                if (!draw.isEmpty()) {
                    try { rr.accept(draw); }
                    catch (final RuntimeException e) {
                        log.accept("Could not pass on a camera drawing request: "
                                + describe(e));
                    }
                }
            }
            final Consumer<Updater.Offer> up = updates;
            if (up != null) {
                final Updater.Offer offer = Updater.Offer.fromReply(r.body());
                if (offer != null) {
                    try { up.accept(offer); }
                    catch (final RuntimeException e) {
                        log.accept("Could not pass on an update notice: " + describe(e));
                    }
                }
            }
            final Consumer<List<LinkOffer>> lo = linkOffers;
            if (lo != null) {
                final List<LinkOffer> offers = LinkOffer.fromReply(r.body());
                if (!offers.isEmpty()) {
                    try { lo.accept(offers); }
                    catch (final RuntimeException e) {
                        log.accept("Could not pass on a link request: " + describe(e));
                    }
                }
            }
        } else if (s == 401) {
            // Retrying a refused token quickly proves nothing. Wait the longest backoff.
            fail("VellaNia did not accept the token. Create a new one on the channel's Setup "
                    + "screen and put it in config.yml.", MAX_BACKOFF_SECONDS, b);
        } else if (s == 429) {
            // A missing or unparseable Retry-After gives 30 s.
            fail("VellaNia asked us to slow down", retryAfter(r.retryAfter()), b);
        } else if (s == 400 || s == 413) {
            // A report VellaNia will never accept. Retrying cannot succeed, so its events
            // and chat are dropped; say so and try again only after a minute.
            problem = "VellaNia refused a report (HTTP " + s + ")";
            if (!problem.equals(lastLogged)) {
                lastLogged = problem;
                log.accept(problem + ": " + abbreviate(r.body())
                        + ". The events in it were dropped.");
            }
            chat.remove(b.chat());
            // Set so that queued chat does not send early during the minute.
            backingOff = true;
            nextSendAt = clockMillis.getAsLong() + 60_000L;
        } else {
            fail("VellaNia answered HTTP " + s, backoff(), b);
        }
    }

    /**
     * waitSeconds is computed by the caller before failures is incremented, so the first failure
     * waits 10 s.
     */
    private void fail(final String message, final long waitSeconds, final Batch b) {
        problem = message;
        backingOff = true;
        failures++;
        nextSendAt = clockMillis.getAsLong() + waitSeconds * 1000L;
        // The batch's events go back to the front of the queue; chat never left its own.
        if (b != null) { requeue(b.events()); }
        // Only a message different from the last one is logged, so a steady outage logs once.
        if (!message.equals(lastLogged)) {
            lastLogged = message;
            log.accept("Not reporting: " + message + ". Retrying in " + waitSeconds + " s.");
        }
    }

    /** Reads {@code "chat_out"} from a 2xx body: whether a channel wants this server's chat.
     *  An absent, false, or unparseable value counts as not asked, and then anything queued
     *  is dropped. */
    private void readChatOut(final String body) {
        boolean asked = false;
        try {
            if (body != null && !body.isBlank() && JsonParser.parse(body) instanceof final Map<?, ?> root) {
                asked = Boolean.TRUE.equals(root.get("chat_out"));
            }
        } catch (final IllegalArgumentException ignored) {
            // A malformed body counts as not asked and clears queued chat.
            asked = false;
        }
        final boolean was = chatOutAsked;
        chatOutAsked = asked;
        // Chat queued while no channel wants it is dropped, not held.
        if (!asked) { chat.clear(); }
        // The change is logged only while the local chat_out setting allows chat.
        if (asked != was && chatOutAllowed) {
            log.accept(asked
                    ? "A VellaNia channel asked for this server's chat: player chat is now forwarded to VellaNia."
                    : "No VellaNia channel wants this server's chat any more: player chat is no longer forwarded.");
        }
    }

    private long backoff() {
        // 10 s, 20 s, ... capped at 5 min.
        return Math.min(MAX_BACKOFF_SECONDS, 10L << Math.min(failures, 5));
    }

    private static long retryAfter(final String header) {
        // Only the delta-seconds form parses. An HTTP date or a null header gives 30. The result
        // is kept between 1 and 300.
        try { return Math.max(1, Math.min(Long.parseLong(header.trim()), MAX_BACKOFF_SECONDS)); }
        catch (final RuntimeException e) { return 30; }
    }

    private void requeue(final List<Map<String, Object>> sent) {
        synchronized (events) {
            // Back at the front, so order survives, and bounded, so it still cannot grow
            // without limit across a long outage.
            for (int i = sent.size() - 1; i >= 0; i--) { events.addFirst(sent.get(i)); }
            // Trimming from the front drops the requeued, oldest events first.
            while (events.size() > MAX_QUEUED_EVENTS) { events.removeFirst(); }
        }
    }

    /** Never let the token reach a log line, even inside an exception message. */
    private String describe(final Exception e) {
        final String m = e.getClass().getSimpleName() + (e.getMessage() == null ? ""
                : ": " + e.getMessage());
        // Also covers messages that quote the endpoint URL or request.
        return m.replace(cfg.token(), "<token>");
    }

    private static String abbreviate(final String s) {
        if (s == null) { return ""; }
        // Whitespace runs become one space, then the text is cut to 200 chars plus "...".
        final String t = s.replaceAll("\\s+", " ").trim();
        return t.length() > 200 ? t.substring(0, 200) + "..." : t;
    }

    /** What /vellania status reads. */
    public record Status(boolean configured, boolean everReported, long lastReportMillis,
                         String problem, int queuedEvents) {}

    /**
     * Adds this server's voice switch and any players with voice switched off.
     *
     * <p>Never throws: a flag that cannot be read is left out.
     */
    private void addVoice(final Map<String, Object> json) {
        final BooleanSupplier on = voiceOn;
        final Predicate<String> off = voiceOff;
        try {
            // A throwing voice switch is caught below and leaves out all voice flags for this
            // report.
            if (on != null && on.getAsBoolean()
                    && json.get("server") instanceof final Map<?, ?> server) {
                // Only what is claimed: absent, not 0, when voice is off.
                @SuppressWarnings("unchecked") final var s = (Map<String, Object>) server;
                s.put("voice", 1);
            }
            // Players blanked as hidden still get voice_off here, since their uuid is kept.
            if (off != null && json.get("players") instanceof final List<?> players) {
                for (final Object o : players) {
                    if (o instanceof final Map<?, ?> m && m.get("uuid") instanceof final String u
                            && off.test(u)) {
                        @SuppressWarnings("unchecked") final var pm =
                                (Map<String, Object>) m;
                        pm.put("voice_off", true);
                    }
                }
            }
        } catch (final RuntimeException ignored) {
            // Voice flags are not worth a failed report.
        }
    }

    private static Map<String, Object> toJson(final Batch b, final Set<String> hiddenIds) {
        final Map<String, Object> server = new LinkedHashMap<>();
        server.put("name", b.server().name());
        server.put("software", b.server().software());
        server.put("version", b.server().version());
        server.put("max_players", b.server().maxPlayers());
        server.put("tps", b.server().tps());
        // Port and bind address only when the platform reported them.
        if (b.server().port() > 0 && b.server().port() <= 65535) {
            server.put("port", b.server().port());
        }
        if (!b.server().bindIp().isEmpty()) { server.put("bind_ip", b.server().bindIp()); }
        // Absent beats fabricated: a platform that cannot read the clock sends nothing.
        final long dayTime = b.server().dayTime();
        // day is sent only alongside a valid day_time, never on its own.
        if (dayTime >= 0 && dayTime < ServerInfo.TICKS_PER_DAY) {
            server.put("day_time", dayTime);
            if (b.server().day() >= 0) { server.put("day", b.server().day()); }
        }

        final List<Map<String, Object>> players = new ArrayList<>(b.players().size());
        for (final PlayerInfo p : b.players()) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("uuid", p.uuid());
            m.put("name", p.name());
            m.put("edition", p.edition());
            m.put("world", p.world());
            m.put("dim", p.dim());
            // Binary-mod facts. Absent rather than guessed, and a key is left out when it
            // says nothing.
            final ModPresence.Facts mod = b.mods().get(p.uuid());
            if (mod != null) {
                // has_mod false is still sent. The other mod keys are sent only when it is true.
                m.put("has_mod", mod.hasMod());
                if (mod.hasMod()) {
                    if (!mod.version().isEmpty()) { m.put("mod_version", mod.version()); }
                    if (mod.link()) { m.put("mod_link", true); }
                    if (mod.ask()) { m.put("link_ask", true); }
                }
            }
            // Hidden players keep uuid, name, edition and mod facts. Only place and facing are
            // blanked.
            if (hiddenIds.contains(p.uuid())) {
                // A hidden player is sent flagged, with world, dimension and position blanked.
                m.put("hidden", true);
                m.put("dim", "");
                m.put("world", "");
                m.put("x", 0);
                m.put("y", 0);
                m.put("z", 0);
                m.put("yaw", 0);
                m.put("pitch", 0);
                players.add(m);
                continue;
            }
            m.put("x", p.x());
            m.put("y", p.y());
            m.put("z", p.z());
            m.put("yaw", p.yaw());
            m.put("pitch", p.pitch());
            players.add(m);
        }

        final Map<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1);  // protocol version
        root.put("server", server);
        root.put("players", players);
        // Events go as scrubbed by send. This method does no hidden filtering of its own.
        root.put("events", b.events());
        // Omitted entirely unless there is at least one line.
        if (!b.chat().isEmpty()) { root.put("chat", b.chat()); }
        return root;
    }
}
