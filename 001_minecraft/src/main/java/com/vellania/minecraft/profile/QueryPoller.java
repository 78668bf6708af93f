package com.vellania.minecraft.profile;

import com.vellania.minecraft.ChatBridge;
import com.vellania.minecraft.HttpSender;
import com.vellania.minecraft.JdkHttpSender;
import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.LinkConfig;
import com.vellania.minecraft.icons.ItemModels;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps one request open with the site and answers what it asks.
 *
 * The server calls out and the site answers down the call that is
 * already open, so no inbound port is needed on the server.
 */
public final class QueryPoller implements AutoCloseable {

    /** How long the site holds one request open. */
    static final int WAIT_SECONDS = 25;

    /** A sustained outage must not become a tight reconnect loop. */
    static final int MAX_BACKOFF_SECONDS = 300;

    /** Answers longer than this are replaced by an error. */
    static final int MAX_ANSWER_BYTES = 400_000;

    public interface Handler {
        /** Answer one question, or return null to decline it. */
        Map<String, Object> answer(String kind, Map<String, Object> args);

    }

    private final LinkConfig cfg;
    private final HttpSender http;
    private final Handler handler;
    private final Consumer<String> log;
    /**
     * volatile because onChat may be called on another thread than the poller, which reads it for
     * every chat message.
     */
    private volatile Consumer<ChatBridge.Incoming> chat;

    private volatile boolean running = true;
    private Thread thread;
    /**
     * Consecutive failures, reset on any 2xx. Drives backoff().
     */
    private int failures;
    /** Only a message that differs from the last one is logged, so a
     *  broken link does not fill the console. */
    private String lastLogged = "";

    public QueryPoller(LinkConfig cfg, Handler handler, Consumer<String> log) {
        this(cfg, new JdkHttpSender(), handler, log);
    }

    public QueryPoller(LinkConfig cfg, HttpSender http, Handler handler,
                       Consumer<String> log) {
        this.cfg = cfg;
        this.http = http;
        this.handler = handler;
        this.log = log;
    }

    /** Where messages VellaNia sends are shown. */
    public void onChat(Consumer<ChatBridge.Incoming> sink) {
        this.chat = sink;
    }

    public void start() {
        // No thread is started when the link is unconfigured or has a problem. pollOnce can still
        // be called directly.
        if (!cfg.isConfigured() || cfg.problem() != null) return;
        thread = new Thread(() -> {
            while (running) {
                long sleep = pollOnce();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        // close() interrupts the sleep, which ends the thread. running = false
                        // alone stops it after the current round trip.
                        return;
                    }
                }
            }
        }, "VellaNiaLink-queries");
        // Daemon, so this thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    /**
     * One round trip. Returns the sleep in milliseconds before the next one.
     */
    public long pollOnce() {
        HttpSender.Response r;
        try {
            // 25 + 10 = 35 s, so the local wait outlasts the site's hold instead of cutting it
            // short.
            r = http.get(cfg.endpoint() + "/ingest/v1/queries?wait=" + WAIT_SECONDS,
                    cfg.token(), WAIT_SECONDS + 10);
        } catch (IOException | RuntimeException e) {
            // No stack in the console: the class is enough to tell
            // "unknown host" from "connection refused".
            return fail("could not reach VellaNia (" + e.getClass().getSimpleName() + ")",
                    backoff());
        }

        // A rejected token is not retried soon: always the full 300 s.
        if (r.status() == 401) return fail("VellaNia did not accept the token", MAX_BACKOFF_SECONDS);
        // A fixed 30 s, and it still counts as a failure for the next backoff.
        if (r.status() == 429) return fail("VellaNia asked the plugin to slow down", 30);
        if (r.status() < 200 || r.status() >= 300) {
            return fail("VellaNia answered HTTP " + r.status(), backoff());
        }
        // Reset so that the next failure is logged again and the backoff starts over at 5 s.
        failures = 0;
        lastLogged = "";

        try {
            Object parsed = JsonParser.parse(r.body());
            if (parsed instanceof Map<?, ?> root && root.get("queries") instanceof List<?> qs) {
                for (Object q : qs) {
                    // Entries that are not objects are ignored.
                    if (q instanceof Map<?, ?> qm) answer(qm);
                }
            }
        } catch (IllegalArgumentException e) {
            // A malformed answer costs nothing else.
            log.accept("Player lookups: could not read VellaNia's answer (" + e.getMessage() + ")");
        }
        // No sleep: the site already held this request open for up to WAIT_SECONDS.
        return 0;
    }

    private void answer(Map<?, ?> q) {
        String id = q.get("id") instanceof String s ? s : "";
        String kind = q.get("kind") instanceof String s ? s : "";

        // Chat is not a question to answer but a message to show; it gets no reply.
        if ("chat".equals(kind)) {
            showChat(q.get("args") instanceof Map<?, ?> a ? a : Map.of());
            return;
        }

        if (id.isEmpty() || id.length() > 64) return; // nothing to address the reply to
        Map<String, Object> args = new LinkedHashMap<>();
        // Keys become strings and values stay as parsed.
        if (q.get("args") instanceof Map<?, ?> a) a.forEach((k, v) -> args.put(String.valueOf(k), v));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        try {
            // Only known kinds with well-formed arguments reach the handler.
            boolean known = "mods".equals(kind) || "catalog".equals(kind)
                    || "settings".equals(kind)
                    || ("setting".equals(kind) && args.get("key") instanceof String k
                        && k.length() <= 64
                        && (args.get("value") == null || args.get("value") instanceof Boolean
                            || args.get("value") instanceof Number))
                    || ("recipes".equals(kind) && args.get("item") instanceof String it
                        && ItemModels.validId(it))
                    || ("profile".equals(kind) && args.get("uuid") instanceof String u
                        && ProfileStore.validUuid(u));
            // The error text depends on the kind alone, so a malformed profile request gets the
            // same text as an unknown player.
            Map<String, Object> data = known ? handler.answer(kind, args) : null;
            body.put("ok", data != null);
            if (data != null) body.put("data", data);
            else {
                body.put("error", "profile".equals(kind) ? "This server has no record of that player."
                        : "mods".equals(kind) ? "This server could not list its mods."
                        : "recipes".equals(kind) ? "This server has no such item."
                        : "catalog".equals(kind) ? "This server could not list its items."
                        : ("setting".equals(kind) || "settings".equals(kind))
                            ? "This server could not use that setting."
                        : "Unknown question.");
            }
        } catch (RuntimeException e) {
            // A question must never take the plugin down with it.
            body.put("ok", false);
            body.put("error", "The server could not answer.");
        }

        String json = Json.write(body);
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_ANSWER_BYTES) {
            // The id goes through Json.write so it is quoted and escaped as in the full body, and
            // the site can still match the reply.
            json = "{\"id\":" + Json.write(id) + ",\"ok\":false,\"error\":\"The answer was too large.\"}";
        }
        try {
            http.post(cfg.endpoint() + "/ingest/v1/query-result", cfg.token(),
                    json.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log.accept("Could not send a player lookup's answer to VellaNia ("
                    + e.getClass().getSimpleName() + ").");
        }
    }

    /** Show one message from VellaNia to the players, if a sink is set. */
    private void showChat(Map<?, ?> args) {
        // Read once, so a concurrent onChat cannot swap the sink between the null check and the
        // call.
        Consumer<ChatBridge.Incoming> sink = chat;
        if (sink == null) return;
        ChatBridge.Incoming m = ChatBridge.Incoming.of(args.get("author"), args.get("text"));
        if (m == null) return;
        try {
            sink.accept(m);
        } catch (RuntimeException e) {
            // A message must never take the plugin down with it; only the
            // class is logged, nothing of what was said.
            log.accept("Could not show a VellaNia chat message (" + e.getClass().getSimpleName() + ").");
        }
    }

    private long backoff() {
        // failures 0 → 5 s, 1 → 10 s, 2 → 20 s, 3 → 40 s, 4 → 80 s, 5 → 160 s, and from 6 on 320
        // capped to 300 s.
        return Math.min(MAX_BACKOFF_SECONDS, 5L << Math.min(failures, 6));
    }

    private long fail(String message, long seconds) {
        failures++;
        // A repeated message is counted but not logged again until a success clears lastLogged.
        if (!message.equals(lastLogged)) {
            lastLogged = message;
            log.accept("Player lookups paused: " + message + ". Retrying in " + seconds + " s.");
        }
        return seconds * 1000L;
    }
}
