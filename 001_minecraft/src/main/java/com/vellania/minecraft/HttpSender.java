package com.vellania.minecraft;

import java.io.IOException;

/** The outbound calls, injectable so they can be replaced in tests. */
public interface HttpSender {

    /**
     * retryAfter is the raw header text. JdkHttpSender leaves it empty when the header is absent.
     */
    record Response(int status, String retryAfter, String body) {}

    /** POST a JSON body with a Bearer token. */
    Response post(String url, String bearerToken, byte[] jsonBody) throws IOException;

    /** PUT a raw body with a Bearer token and an explicit content type. */
    Response put(String url, String bearerToken, String contentType, byte[] body) throws IOException;

    /** A long-poll GET with an explicit timeout. Not supported unless an implementation overrides it. */
    default Response get(String url, String bearerToken, int timeoutSeconds) throws IOException {
        // CommandPoller catches this as a RuntimeException and backs off as though VellaNia were
        // unreachable.
        throw new UnsupportedOperationException("get");
    }
}
