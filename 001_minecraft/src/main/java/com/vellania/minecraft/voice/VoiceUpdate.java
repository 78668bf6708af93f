package com.vellania.minecraft.voice;

import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.profile.ProfileStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One payload: whether proximity voice is on at all, and how far each voice carries.
 */
public record VoiceUpdate(boolean on, boolean optedOut, VoiceConfig ranges,
                          Map<String, VoiceRange> players) {

    /** "Voice is off". */
    public static final VoiceUpdate OFF =
        new VoiceUpdate(false, false, VoiceConfig.OFF, Map.of());

    /**
     * Parse one payload, {@code null} if it is not one.
     */
    public static VoiceUpdate parse(String json) {
        // Payloads longer than 32767 chars are rejected before parsing.
        if (json == null || json.length() > 32767) return null;
        Object o;
        try {
            o = JsonParser.parse(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!(o instanceof Map<?, ?> m) || !(m.get("v") instanceof Number v) || v.intValue() != 1) {
            return null;
        }

        // Voice off is an answer, not an error; only the personal opt-out is kept.
        if (!Boolean.TRUE.equals(m.get("on"))) {
            // opted_out counts only when it is literally true. Any other value, or none at all,
            // means not opted out.
            return new VoiceUpdate(false, Boolean.TRUE.equals(m.get("opted_out")), VoiceConfig.OFF, Map.of());
        }

        VoiceConfig cfg = VoiceConfig.OFF;
        if (m.get("ranges") instanceof Map<?, ?> r) {
            // Each range falls back on its own, so a map with just "normal" still gets whisper 4
            // and shout 32. Non-numeric values fall back too.
            cfg = VoiceConfig.of(true, num(r.get("whisper"), VoiceConfig.DEFAULT_WHISPER),
                    num(r.get("normal"), VoiceConfig.DEFAULT_NORMAL), num(r.get("shout"), VoiceConfig.DEFAULT_SHOUT));
        } else {
            // No ranges sent: use the defaults.
            cfg = VoiceConfig.of(true, VoiceConfig.DEFAULT_WHISPER, VoiceConfig.DEFAULT_NORMAL, VoiceConfig.DEFAULT_SHOUT);
        }

        Map<String, VoiceRange> players = new HashMap<>();
        if (m.get("players") instanceof Map<?, ?> p) {
            for (Map.Entry<?, ?> e : p.entrySet()) {
                // An entry with a bad id or an unknown range key is skipped, not treated as a
                // failure of the whole payload.
                if (e.getKey() instanceof String id && ProfileStore.validUuid(id)
                        && e.getValue() instanceof String rk) {
                    VoiceRange vr = VoiceRange.of(rk);
                    if (vr != null) players.put(id, vr);
                }
            }
        }
        // When voice is on, optedOut is always false.
        return new VoiceUpdate(true, false, cfg, Collections.unmodifiableMap(players));
    }

    private static int num(Object o, int def) {
        return o instanceof Number n ? n.intValue() : def;
    }

    /** One player's range, or {@link VoiceRange#NORMAL} if none was set. */
    public VoiceRange rangeOf(String uuid) {
        VoiceRange r = players.get(uuid);
        // A player missing from the map, including a null id, gets NORMAL.
        return r == null ? VoiceRange.NORMAL : r;
    }
}
