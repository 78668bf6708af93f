/*
 * Keeps the report settings in normalised form and judges the endpoint. The constructor trims,
 * drops trailing slashes and raises the interval to at least 5 seconds. problem parses the
 * endpoint as a URI and accepts https on any host, or http only on a loopback name.
 */
package com.vellania.minecraft;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Where and how to report: the VellaNia endpoint, the plugin token and the report interval.
 * Never throws, whatever was typed; {@link #problem()} says what is wrong.
 */
public final class LinkConfig {

    /** The template asks for 5 seconds or more. */
    private static final int MIN_INTERVAL_SECONDS = 5;
    /**
     * Compared after the host is lower-cased. URI.getHost keeps the square brackets of an IPv6
     * literal, which is why both forms of ::1 are listed.
     */
    private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1", "::1", "[::1]");

    private final String endpoint;
    private final String token;
    private final int intervalSeconds;

    public LinkConfig(String endpoint, String token, int intervalSeconds) {
        String e = endpoint == null ? "" : endpoint.trim();
        // Paths are appended to the endpoint, so trailing slashes go.
        while (e.endsWith("/")) e = e.substring(0, e.length() - 1);
        this.endpoint = e;
        this.token = token == null ? "" : token.trim();
        // An interval of 1, 0 or a negative number becomes 5; anything of 5 or more is kept as
        // given.
        this.intervalSeconds = Math.max(MIN_INTERVAL_SECONDS, intervalSeconds);
    }

    public String endpoint() { return endpoint; }

    public String token() { return token; }

    public int intervalSeconds() { return intervalSeconds; }

    /** Both the endpoint and the token are set. */
    public boolean isConfigured() {
        return !endpoint.isEmpty() && !token.isEmpty();
    }

    /** Null when the endpoint is usable, else a short lower-case reason. */
    public String problem() {
        if (endpoint.isEmpty()) return "no endpoint is set";
        URI uri;
        try {
            uri = new URI(endpoint);
        } catch (Exception e) {
            return "the endpoint is not a valid address";
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // A URI with no authority, or one whose authority does not parse as a server host, has a
        // null host and is refused here, before the scheme is looked at.
        if (host.isEmpty()) return "the endpoint has no host";
        if (scheme.equals("https")) return null;
        if (scheme.equals("http") && LOCAL_HOSTS.contains(host)) return null;
        return "the endpoint must use https (plain http only for localhost)";
    }
}
