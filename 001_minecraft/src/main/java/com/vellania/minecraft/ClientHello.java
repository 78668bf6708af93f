package com.vellania.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The Hello a client mod writes on the plugin-message channel: its version and
 * whether it asks for the integration.
 */
public record ClientHello(String version, boolean ask) {

    private static final Pattern VERSION = Pattern.compile("^[0-9A-Za-z][0-9A-Za-z.+_-]{0,31}$");

    public static final int MAX_LENGTH = 256;

    /**
     * Parse a Hello. Anything malformed, mis-shaped or oversized gives null; a
     * version not matching the expected shape becomes empty.
     */
    public static ClientHello parse(String text) {
        // The length cap runs before parsing, which bounds the work done on any message.
        if (text == null || text.length() > MAX_LENGTH) return null;
        Object parsed;
        try {
            parsed = JsonParser.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(parsed instanceof Map<?, ?> map)) return null;

        // A missing or malformed mod field still yields a Hello, with an empty version. For
        // example, "1.2.0+fabric" passes and "-x" does not.
        String v = map.get("mod") instanceof String s && VERSION.matcher(s).matches() ? s : "";
        // Only a JSON true counts; the string "true" or the number 1 gives false.
        return new ClientHello(v, Boolean.TRUE.equals(map.get("ask")));
    }

    /** The Hello as JSON. */
    public String write() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        // Only ever write a version matching the expected shape.
        m.put("mod", version != null && VERSION.matcher(version).matches() ? version : "");
        m.put("ask", ask);
        return Json.write(m);
    }
}
