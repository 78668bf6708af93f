/*
 * Sends the plugin's outbound HTTP calls through one shared JDK client that connects within 5
 * seconds and never follows redirects. POST and PUT both go through send with a fixed 10-second
 * request timeout, while get takes its timeout from the caller so a long poll can stay open. Every
 * request carries the same User-Agent, and auth adds a Bearer header only when a token is present.
 */
package com.vellania.minecraft;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Java 11 built-in HTTP client — zero dependencies. */
public final class JdkHttpSender implements HttpSender {

    /**
     * With redirects off, a 3xx answer reaches the caller as a plain status code.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    @Override
    public Response post(String url, String bearerToken, byte[] jsonBody) throws IOException {
        return send("POST", url, bearerToken, "application/json", jsonBody);
    }

    @Override
    public Response put(String url, String bearerToken, String contentType, byte[] body) throws IOException {
        return send("PUT", url, bearerToken, contentType, body);
    }

    @Override
    public Response get(String url, String bearerToken, int timeoutSeconds) throws IOException {
        // The request timeout has to outlive the server's whole wait window (see CommandPoller).
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(timeoutSeconds))
                .header("User-Agent", "VellaNiaLink/0.1 (Minecraft)")
                .GET();
        HttpRequest req = auth(b, bearerToken).build();
        try {
            HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
            // A missing Retry-After becomes "", which CommandPoller.retryAfter cannot parse and so
            // turns into a 30-second wait.
            return new Response(res.statusCode(), res.headers().firstValue("Retry-After").orElse(""), res.body());
        } catch (InterruptedException e) {
            // Restoring the flag matters to CommandPoller: the failed poll returns a backoff, and
            // its Thread.sleep then throws at once, which ends the polling thread.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private Response send(String method, String url, String bearerToken,
                          String contentType, byte[] body) throws IOException {
        // The request is bounded at 10 seconds, unlike get, whose timeout comes from the caller.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", contentType)
                .header("User-Agent", "VellaNiaLink/0.1 (Minecraft)")
                .method(method, HttpRequest.BodyPublishers.ofByteArray(body));
        HttpRequest req = auth(b, bearerToken).build();
        try {
            HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
            return new Response(res.statusCode(), res.headers().firstValue("Retry-After").orElse(""), res.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static HttpRequest.Builder auth(HttpRequest.Builder b, String bearerToken) {
        // A null or empty token sends the request with no Authorization header.
        return (bearerToken == null || bearerToken.isEmpty())
                ? b : b.header("Authorization", "Bearer " + bearerToken);
    }
}
