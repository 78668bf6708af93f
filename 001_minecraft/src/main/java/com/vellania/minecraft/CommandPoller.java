package com.vellania.minecraft;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Long-polls VellaNia for remote-admin commands, runs the ones the owner enabled, and reports the
 * outcome back. Polling runs on one daemon thread; permitted commands are handed to {@link #runner}.
 *
 * The request tells VellaNia which actions are allowed, and every received action is re-checked
 * against the local allowlist before anything runs. The arguments are built and validated here.
 */
public final class CommandPoller implements AutoCloseable {

    /** Runs an already-validated, already-built console line and reports what happened. */
    public interface Runner {
        /**
         * The future may complete on another thread. execute() waits at most
         * RESULT_TIMEOUT_SECONDS for it and does not cancel it afterwards.
         */
        CompletableFuture<Result> run(String commandLine);
    }

    public record Result(boolean ok, String message) {}

    /** The server holds the request open this long; our read timeout must exceed it. */
    static final int WAIT_SECONDS = 25;
    /**
     * Commands are handled one after another on the poll thread, so a slow command also delays the
     * next poll by up to this long.
     */
    static final int RESULT_TIMEOUT_SECONDS = 15;
    /**
     * The cap, in seconds, for every wait: exponential backoff, Retry-After, and the pause after a
     * rejected token.
     */
    static final int MAX_BACKOFF_SECONDS = 300;

    private final LinkConfig cfg;
    private final Set<String> allow;
    private final HttpSender http;
    private final Runner runner;
    private final Consumer<String> log;
    private final LongSupplier clockMillis;
    private final Consumer<String> auditLog;

    /**
     * Cleared by close(). It is volatile so the poll thread sees the change without a lock.
     */
    private volatile boolean running = true;
    private Thread thread;
    private int failures;
    /**
     * Empty while healthy. Non-empty means a problem was logged, and a "connected" line is owed
     * once a poll succeeds.
     */
    private String lastLogged = "";

    public CommandPoller(LinkConfig cfg, Set<String> allow, Runner runner, Consumer<String> log,
                         Consumer<String> auditLog) {
        this(cfg, allow, new JdkHttpSender(), runner, log, auditLog, System::currentTimeMillis);
    }

    /** Test seam: injectable sender, dispatcher and clock. */
    CommandPoller(LinkConfig cfg, Set<String> allow, HttpSender http, Runner runner,
                  Consumer<String> log, Consumer<String> auditLog,
                  LongSupplier clockMillis) {
        // A sorted copy, so later changes to the caller's set have no effect and the allow
        // parameter always comes out in the same order.
        Set<String> clean = new TreeSet<>(allow);
        clean.retainAll(AdminAction.ALL);  // never honour an action we do not implement
        this.cfg = cfg;
        this.allow = Collections.unmodifiableSet(clean);
        this.http = http;
        this.runner = runner;
        this.log = log;
        this.auditLog = auditLog;
        this.clockMillis = clockMillis;
    }

    public Set<String> allowed() { return allow; }

    public void start() {
        // With nothing enabled or no usable link, no thread is started. close() still works
        // because thread stays null.
        if (allow.isEmpty() || !cfg.isConfigured() || cfg.problem() != null) return;
        thread = new Thread(() -> {
            while (running) {
                long sleep = pollOnce();
                if (sleep > 0) {
                    // close() interrupts this sleep. An interrupt during the HTTP call comes back
                    // as an IOException with the flag restored, so this sleep then throws at once
                    // and the loop ends.
                    try { Thread.sleep(sleep); } catch (InterruptedException e) { return; }
                }
            }
        }, "VellaNiaLink-admin");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    /** One long-poll round. Returns ms to back off, or 0 to loop again immediately. */
    long pollOnce() {
        // Sorted and comma-joined. URL-encoding turns each comma into %2C.
        String allowParam = String.join(",", allow);
        String url = cfg.endpoint() + "/ingest/v1/commands?wait=" + WAIT_SECONDS
                + "&allow=" + URLEncoder.encode(allowParam, StandardCharsets.UTF_8);
        HttpSender.Response r;
        try {
            // The read timeout is 35 s, ten seconds beyond the 25 s the server holds the request.
            // A sender without get() throws UnsupportedOperationException, which the catch below
            // treats as unreachable.
            r = http.get(url, cfg.token(), WAIT_SECONDS + 10);
        } catch (IOException | RuntimeException e) {
            return fail("could not reach VellaNia (" + e.getClass().getSimpleName() + ")", backoff());
        }
        int s = r.status();
        // A rejected token will not fix itself between retries, so this waits the full cap.
        if (s == 401) return fail("VellaNia did not accept the token", MAX_BACKOFF_SECONDS);
        if (s == 429) return fail("VellaNia asked us to slow down", retryAfter(r.retryAfter()));
        if (s < 200 || s >= 300) return fail("VellaNia answered HTTP " + s, backoff());

        // Any 2xx resets the exponential backoff.
        failures = 0;
        if (!lastLogged.isEmpty()) {
            lastLogged = "";
            log.accept("Remote admin connected to VellaNia.");
        }
        // Commands run inline on this thread. Returning 0 means the next poll starts immediately
        // after they finish.
        handle(r.body());
        return 0;
    }

    private void handle(String body) {
        Object commands;
        try {
            Object root = JsonParser.parse(body);
            commands = root instanceof Map<?, ?> m ? m.get("commands") : null;
        } catch (IllegalArgumentException e) {
            log.accept("Remote admin: could not read VellaNia's answer (" + e.getMessage() + ")");
            return;
        }
        // A reply without a commands list is not an error and logs nothing.
        if (!(commands instanceof List<?> list)) return;

        for (Object item : list) {
            if (!(item instanceof Map<?, ?> c)) continue;
            String id = c.get("id") instanceof String s ? s : "";
            String action = c.get("action") instanceof String s ? s : "";
            // A missing or non-string action becomes "" and still goes through the allowlist check
            // below.
            String by = c.get("by") instanceof String s ? s : "someone";

            Map<String, Object> args = new LinkedHashMap<>();
            if (c.get("args") instanceof Map<?, ?> am) {
                // Keys are forced to strings. Values are passed unchecked to AdminAction.build,
                // which does the validation.
                am.forEach((k, v) -> args.put(String.valueOf(k), v));
            }

            if (id.isEmpty()) continue;  // nothing to report back to
            Result result = execute(action, args, by);
            report(id, result);
        }
    }

    private Result execute(String action, Map<String, Object> args, String by) {
        // The local allowlist gate: anything the owner did not enable is refused here.
        if (!allow.contains(action)) {
            auditLog.accept("refused " + action + " from " + by + ": not enabled in config.yml");
            return new Result(false, "The server owner has not enabled '" + action + "' in the plugin config.");
        }
        String line;
        try {
            line = AdminAction.build(action, args);
        } catch (IllegalArgumentException e) {
            auditLog.accept("refused " + action + " from " + by + ": " + e.getMessage());
            return new Result(false, "Refused: " + e.getMessage());
        }
        // Audit before running, so the record exists even if the command never returns.
        auditLog.accept(by + " ran: " + (action.equals("console") ? "console command" : line));
        try {
            // On timeout the command is not cancelled, so it may still finish after the failure
            // has been reported.
            return runner.run(line).get(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Result(false, "Interrupted.");
        } catch (TimeoutException e) {
            return new Result(false, "The server did not answer in time.");
        } catch (ExecutionException | RuntimeException e) {
            // Only an exception class name is reported, taken from the cause when there is one. No
            // exception message goes back to VellaNia.
            return new Result(false, "Failed: " + (e.getCause() != null ? e.getCause() : e).getClass().getSimpleName());
        }
    }

    /**
     * A single attempt. A failed report is logged and never retried.
     */
    private void report(String id, Result result) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", id);
        body.put("ok", result.ok());
        body.put("message", result.message() == null ? "" : result.message());
        try {
            http.post(cfg.endpoint() + "/ingest/v1/command-result", cfg.token(),
                    Json.write(body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // The command was still run -- that already happened. VellaNia just does not get to see it.
            log.accept("Could not report the result of a remote admin action to VellaNia ("
                    + e.getClass().getSimpleName() + ").");
        }
    }

    /**
     * Every failure counts, including 401 and 429, so the next ordinary backoff starts higher.
     * Returns milliseconds.
     */
    private long fail(String message, long waitSeconds) {
        failures++;
        if (!message.equals(lastLogged)) {  // one line per kind of problem, not a line per retry
            lastLogged = message;
            log.accept("Remote admin paused: " + message + ". Retrying in " + waitSeconds + " s.");
        }
        return waitSeconds * 1000;
    }

    private long backoff() {
        // failures is read before fail() increments it, giving 10, 20, 40, 80 and 160 s, then 320
        // capped to 300.
        return Math.min(MAX_BACKOFF_SECONDS, 10L << Math.min(failures, 5));
    }

    private static long retryAfter(String header) {
        try {
            // Only a number of seconds is understood, clamped to 1..300. An empty header, or one
            // in any other form, gives 30 s.
            return Math.max(1, Math.min(Long.parseLong(header.trim()), MAX_BACKOFF_SECONDS));
        } catch (RuntimeException e) {
            return 30;
        }
    }
}
