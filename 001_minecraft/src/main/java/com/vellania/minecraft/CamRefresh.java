package com.vellania.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A request for a named player to refresh a camera view, read from the
 * `cam_refresh` array of a reply.
 */
public record CamRefresh(String player, String view) {

    /**
     * Lowercase hyphenated form only, so a player id in uppercase hex is dropped.
     */
    private static final Pattern UUID = Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern VIEW = Pattern.compile("^[a-z0-9_-]{1,24}$");

    /** Most entries taken from one reply. */
    static final int MAX = 16;

    /**
     * Pull the valid `cam_refresh` entries out of a reply. A missing, non-array
     * or unparseable field yields nothing; entries failing the UUID/view shape
     * checks are dropped.
     */
    public static List<CamRefresh> fromReply(String body) {
        List<CamRefresh> out = new ArrayList<>();
        // A cheap substring test skips parsing replies that cannot contain the field.
        if (body == null || !body.contains("cam_refresh")) return out;
        Object parsed;
        try {
            parsed = JsonParser.parse(body);
        } catch (IllegalArgumentException e) {
            return out;
        }
        if (!(parsed instanceof Map<?, ?> map) || !(map.get("cam_refresh") instanceof List<?> entries)) return out;
        for (Object item : entries) {
            // MAX counts accepted entries; dropped ones do not use it up.
            if (out.size() >= MAX) break;
            if (!(item instanceof Map<?, ?> entry)) continue;
            if (!(entry.get("player") instanceof String player) || !(entry.get("view") instanceof String view)) continue;
            // Both fields must be strings and match their patterns, or the entry is skipped
            // silently.
            if (UUID.matcher(player).matches() && VIEW.matcher(view).matches()) {
                out.add(new CamRefresh(player, view));
            }
        }
        return out;
    }
}
