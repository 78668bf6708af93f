package com.vellania.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the scrubbed mod inventory as a JSON-ready map. Every string comes from
 * installed jars, so {@link #clean} and {@link #website} reduce each value to
 * plain, capped text before it goes out.
 */
public final class ModsService {

    /** Mod count past which the rest are dropped. */
    public static final int MAX_MODS = 600;

    /** Length caps. */
    static final int MAX_NAME = 80;
    static final int MAX_VERSION = 48;
    static final int MAX_DESCRIPTION = 400;
    static final int MAX_AUTHORS = 8;

    private ModsService() {}

    /**
     * Reduce an untrusted string to a single line of visible text. Control
     * characters become spaces, format characters are dropped, runs of spaces
     * collapse into one, the ends are trimmed, and the result is capped at
     * {@code max} characters.
     */
    public static String clean(String s, int max) {
        if (s == null) return "";
        var b = new StringBuilder();
        var space = false;
        // The cap applies to kept characters, so a long input is read only until max characters
        // are built. The final trim can leave fewer than max.
        for (var i = 0; i < s.length() && b.length() < max; i++) {
            var c = s.charAt(i);
            if (Character.isISOControl(c) || Character.getType(c) == Character.FORMAT) {
                c = ' ';
                // Control characters pad as a space but format characters vanish, so clean("a\tb",
                // 80) gives "a b".
                if (Character.getType(s.charAt(i)) == Character.FORMAT) continue; // invisible: drop, don't pad
            }
            if (c == ' ') {
                // No space is added before the first kept character, and a trailing space is
                // removed by the trim.
                if (!space && b.length() > 0) b.append(' ');
                space = true;
            } else {
                b.append(c);
                space = false;
            }
        }
        return b.toString().trim();
    }

    /**
     * A website passes only when it is an https URL of at most 200 characters, plain
     * printable ASCII, with no whitespace, no {@code "}, no angle brackets, a host, and
     * no userinfo. Anything else yields an empty string.
     */
    static String website(String url) {
        if (url == null) return "";
        var u = url.trim();
        if (u.length() > 200
                || !u.regionMatches(true, 0, "https://", 0, 8)
                || u.chars().anyMatch(c -> c <= 0x20 || c == '"' || c == '<' || c == '>')
                || u.chars().anyMatch(c -> c > 0x7e)) return "";
        try {
            var uri = URI.create(u);
            return uri.getHost() != null && uri.getUserInfo() == null ? u : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Snapshot the platform's mod inventory as a JSON-ready map. */
    public static Map<String, Object> list(PlatformBridge bridge) {
        var info = bridge.serverInfo();
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> server = new LinkedHashMap<>();
        server.put("software", clean(info.software(), 32));
        server.put("version", clean(info.version(), MAX_VERSION));
        var mc = bridge.minecraftVersion();
        if (mc != null) server.put("minecraft", clean(mc, 16));
        out.put("server", server);

        var all = new ArrayList<>(bridge.mods());
        // Platform first, then mods (and unknown kinds), then plugins; by name within each.
        all.sort(Comparator
            .comparing((ModInfo m) -> rank(m.kind()))
            .thenComparing(m -> m.name() == null ? "" : m.name().toLowerCase(Locale.ROOT)));

        var mods = new ArrayList<Map<String, Object>>();
        for (var m : all) {
            // Only kept entries count toward the cap, so entries skipped for a blank id do not use
            // slots.
            if (mods.size() >= MAX_MODS) break;
            Map<String, Object> e = new LinkedHashMap<>();
            var id = clean(m.id(), 64);
            if (id.isEmpty()) continue; // nothing addressable to show
            e.put("id", id);
            var name = clean(m.name(), MAX_NAME);
            e.put("name", name.isEmpty() ? id : name); // a blank name reads worse than the id
            e.put("version", clean(m.version(), MAX_VERSION));
            // Any kind other than "platform" or "plugin" is shown as a mod.
            e.put("kind", switch (m.kind() == null ? "" : m.kind()) {
                case "platform" -> "platform";
                case "plugin" -> "plugin";
                default -> "mod";
            });
            var description = clean(m.description(), MAX_DESCRIPTION);
            if (!description.isEmpty()) e.put("description", description);
            var authors = new ArrayList<String>();
            if (m.authors() != null) for (var a : m.authors()) {
                var c = clean(a, 40);
                // Blank authors do not use up the 8 slots. The whole list is still cleaned, even
                // past the cap.
                if (!c.isEmpty() && authors.size() < MAX_AUTHORS) authors.add(c);
            }
            if (!authors.isEmpty()) e.put("authors", authors);
            var w = website(m.website());
            if (!w.isEmpty()) e.put("website", w);
            mods.add(e);
        }
        out.put("mods", mods);
        out.put("total", all.size()); // counts what existed, so a cap is never mistaken for a light install
        return out;
    }

    /**
     * Must group kinds the same way as the kind mapping in list, so every entry shown as "mod"
     * sorts between platform and plugins.
     */
    private static int rank(String kind) {
        return switch (kind == null ? "" : kind) {
            case "platform" -> 0;
            case "plugin" -> 2;
            default -> 1;
        };
    }
}
