package com.vellania.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Pulls the skin texture URL out of a player's {@code textures} property
 * (a base64-encoded JSON blob).
 */
public final class SkinTextures {

    private SkinTextures() {
    }

    /**
     * The skin texture URL inside a base64 textures value, or null when it is
     * absent or malformed. Validating the host is the caller's job.
     */
    public static String skinUrl(String texturesProperty) {
        // The length cap bounds the decode and parse work.
        if (texturesProperty == null || texturesProperty.length() > 20_000) {
            return null;
        }
        try {
            // The basic decoder throws IllegalArgumentException on invalid base64, caught below;
            // URL-safe characters count as invalid.
            String json = new String(
                    Base64.getDecoder().decode(texturesProperty), StandardCharsets.UTF_8);
            Object root = JsonParser.parse(json);
            // Each level must have the expected type (textures, then SKIN, then url); any other
            // shape, including a missing SKIN, gives null.
            if (!(root instanceof Map<?, ?> m) || !(m.get("textures") instanceof Map<?, ?> t)
                    || !(t.get("SKIN") instanceof Map<?, ?> skin) || !(skin.get("url") instanceof String url)) {
                return null;
            }
            return url;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
