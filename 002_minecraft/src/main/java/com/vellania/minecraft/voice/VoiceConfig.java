package com.vellania.minecraft.voice;

/**
 * Voice configuration: whether voice is enabled and the whisper, normal and
 * shout ranges in blocks.
 */
public record VoiceConfig(
        boolean enabled,
        int whisper,
        int normal,
        int shout
) {

    public static final int MIN_BLOCKS = 1;
    public static final int MAX_BLOCKS = 64;

    public static final int DEFAULT_WHISPER = 4;
    public static final int DEFAULT_NORMAL  = 16;
    public static final int DEFAULT_SHOUT   = 32;

    public static final VoiceConfig OFF = of(false, DEFAULT_WHISPER, DEFAULT_NORMAL, DEFAULT_SHOUT);

    /** Builds a config, clamping each range to {@link #MIN_BLOCKS}..{@link #MAX_BLOCKS}. */
    public static VoiceConfig of(boolean enabled, int whisper, int normal, int shout) {
        int w = clamp(whisper);
        int n = clamp(normal);
        int s = clamp(shout);
        // Enforce w <= n <= s regardless of input order.
        n = Math.max(w, n);
        // Uses n after it was raised, so the order matters: of(true, 40, 10, 5) gives 40, 40, 40.
        s = Math.max(n, s);
        return new VoiceConfig(enabled, w, n, s);
    }

    private static int clamp(int v) {
        // Out-of-range values pin to the bounds, so 0 becomes 1 and 100 becomes 64.
        return Math.max(MIN_BLOCKS, Math.min(MAX_BLOCKS, v));
    }

    /** Returns the configured range in blocks for {@code r}. */
    public int blocks(VoiceRange r) {
        // A null range throws NullPointerException.
        return switch (r) {
            case WHISPER -> whisper;
            case NORMAL  -> normal;
            case SHOUT   -> shout;
        };
    }
}
