package com.vellania.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * Redeems a player's {@code /vellania link <code>} against VellaNia.
 *
 * The network call runs on a dedicated single-thread {@link ExecutorService}; the caller only
 * enqueues. The player's reply is delivered through a {@link Consumer} supplied by the caller.
 * Nothing here should ever log what was submitted.
 */
public final class LinkCodeClient implements AutoCloseable {

    /**
     * Exactly eight ASCII letters or digits, checked after normalize() has already upper-cased
     * them.
     */
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9]{8}$");

    private final LinkConfig cfg;
    private final HttpSender http;
    /**
     * A single thread, so link requests are sent one at a time in the order submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaLink-link");
        t.setDaemon(true);
        return t;
    });

    public LinkCodeClient(LinkConfig cfg) {
        this(cfg, new JdkHttpSender());
    }

    LinkCodeClient(LinkConfig cfg, HttpSender http) {
        this.cfg = cfg;
        this.http = http;
    }

    /** Strip the display "ABCD-EFGH" dash, spaces and case before checking the shape. */
    public static String normalize(String typed) {
        if (typed == null) return null;
        // Only '-' and ' ' are removed, so "abcd-efgh" becomes "ABCDEFGH". Locale.ROOT keeps the
        // upper-casing the same whatever the default locale.
        String c = typed.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        return CODE.matcher(c).matches() ? c : null;
    }

    /**
     * Redeem a code. Returns immediately; the outcome is handed to {@code reply}, from the link
     * thread once the request has finished.
     */
    public void link(String uuid, String name, String typed, Consumer<String> reply) {
        // reply runs on the caller's thread for the rejections below, and on the link thread
        // otherwise.
        String code = normalize(typed);
        if (code == null) {
            reply.accept("Type /vellania link <code> with the 8 letter code from the Minecraft channel in VellaNia (Cameras tab).");
            return;
        }
        if (!cfg.isConfigured() || cfg.problem() != null) {
            reply.accept("This server is not connected to VellaNia yet.");
            return;
        }
        try {
            io.execute(() -> reply.accept(send(uuid, name, code)));
        } catch (RejectedExecutionException e) {
            // execute() is refused once close() has shut the executor down.
            reply.accept("The server is stopping; try again later.");
        }
    }

    /** Runs on the link thread; package-visible so tests can call it synchronously. */
    String send(String uuid, String name, String code) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uuid", uuid);
        body.put("name", name);
        body.put("code", code);
        try {
            HttpSender.Response r = http.post(cfg.endpoint() + "/ingest/v1/link-code", cfg.token(),
                    Json.write(body).getBytes(StandardCharsets.UTF_8));
            // Parsed before the status check so both branches can read it.
            Map<?, ?> out = asMap(r.body());
            if (r.status() == 200) {
                String who = out.get("display_name") instanceof String s && !s.isBlank()
                        ? s : "your VellaNia account";
                return "Linked to " + who + " in VellaNia.";
            }
            // VellaNia's own error text is passed to the player unchanged.
            if (out.get("error") instanceof String s && !s.isBlank()) return s;
            return "VellaNia answered HTTP " + r.status() + ".";
        } catch (IOException | RuntimeException e) {
            // Neither the exception nor the submitted code reaches the player or any log.
            return "Could not reach VellaNia right now. Try again in a moment.";
        }
    }

    private static Map<?, ?> asMap(String body) {
        try {
            // A null, unparseable or non-object body becomes an empty map, so the lookups return
            // null instead of throwing.
            return JsonParser.parse(body == null ? "" : body) instanceof Map<?, ?> m ? m : Map.of();
        } catch (IllegalArgumentException e) {
            return Map.of();
        }
    }

    @Override
    public void close() {
        io.shutdown();
    }
}
