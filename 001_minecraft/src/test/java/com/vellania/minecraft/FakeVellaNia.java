/*
 * Test helper that serves HTTP on 127.0.0.1. It records each request under the lock on received
 * and answers from per-path queues filled by reply. await removes and returns the first recorded
 * request for a path, waiting on the same monitor that handle notifies. A path with nothing queued
 * gets 200 with an empty object, after a short pause when the request is a GET.
 */
package com.vellania.minecraft;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Test helper: a VellaNia service on 127.0.0.1 that records every request and answers each path
 * from replies queued for it (handed out once), else 200 with an empty object.
 */
public final class FakeVellaNia implements AutoCloseable {

    public record Request(String method, String path, String query, String auth, byte[] body) {
        public String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private final HttpServer server;
    private final List<Request> received = new ArrayList<>();
    private final Map<String, Deque<String[]>> replies = new ConcurrentHashMap<>();

    public FakeVellaNia() throws IOException {
        // Port 0 lets the system pick a free port, and endpoint reports the one chosen.
        this(0);
    }

    /** On a fixed port, such as the app's gateway on 8089. */
    public FakeVellaNia(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Daemon threads, so a server that is never closed does not keep the test JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fake-vellania");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answer the next request to path with this status and body. */
    public void reply(String path, int status, String body) {
        // Replies queue in order per path. The status is kept as text in the pair and parsed back
        // in handle.
        replies.computeIfAbsent(path, k -> new ArrayDeque<>()).add(new String[] {"" + status, body});
    }

    /** The first request to path not yet taken, waiting up to 10 s for it. */
    public Request await(String path) throws InterruptedException {
        // Deadline of 10 s. wait(100) releases the lock while waiting, and handle's notifyAll
        // wakes it early when a request arrives.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (Request r : received) {
                    if (r.path().equals(path)) {
                        // Taken requests are removed, so a later await for the same path sees only
                        // newer ones. Requests to paths nobody awaits stay in the list.
                        received.remove(r);
                        return r;
                    }
                }
                received.wait(100);
            }
        }
        throw new AssertionError("no request to " + path);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // The body is read in full before recording, so the Request holds all its bytes. The query
        // is kept raw, not decoded.
        Request r = new Request(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestBody().readAllBytes());
        synchronized (received) {
            received.add(r);
            received.notifyAll();
        }
        Deque<String[]> q = replies.get(path);
        String[] answer;
        // poll runs under the replies lock, so two concurrent requests cannot take the same queued
        // answer.
        synchronized (replies) {
            answer = q == null ? null : q.poll();
        }
        if (answer == null) {
            // An idle long-poll is held briefly so pollers do not spin.
            if (r.method().equals("GET")) {
                try { Thread.sleep(300); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            answer = new String[] {"200", "{}"};
        }
        byte[] out = answer[1].getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the byte count of the UTF-8 body, not its char count, so non-ASCII text is
        // framed correctly.
        ex.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Override
    public void close() {
        // stop(0) closes at once without waiting for exchanges still running.
        server.stop(0);
    }
}
