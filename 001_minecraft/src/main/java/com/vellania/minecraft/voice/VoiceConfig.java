package com.vellania.minecraft.voice;

/**
 * The server's proximity-voice settings: the master switch plus the three
 * zone radii, in blocks. Radii are clamped to whole blocks from 1 to 64 and
 * kept non-decreasing (Shout never reaches less far than Normal).
 */
public record VoiceConfig(boolean enabled, int whisper, int normal, int shout) {

    public static final int MIN_BLOCKS = 1;

    public static final int MAX_BLOCKS = 64;

    /** Default radii. */
    public static final int DEFAULT_WHISPER = 4;
    public static final int DEFAULT_NORMAL = 16;
    public static final int DEFAULT_SHOUT = 32;

    /** Disabled, all defaults. */
    public static final VoiceConfig OFF = of(false, DEFAULT_WHISPER, DEFAULT_NORMAL, DEFAULT_SHOUT);

    /** Build with every radius clamped to range and non-decreasing, Whisper <= Normal <= Shout. */
    public static VoiceConfig of(boolean enabled, int whisper, int normal, int shout) {
        // Clamp first, then raise to the tier below: of(true, 20, 10, 100) gives 20, 20, 64, and a
        // whisper of 0 becomes 1.
        int w = clamp(whisper);
        int n = Math.max(w, clamp(normal));
        int s = Math.max(n, clamp(shout));
        return new VoiceConfig(enabled, w, n, s);
    }

    private static int clamp(int blocks) {
        return Math.max(MIN_BLOCKS, Math.min(MAX_BLOCKS, blocks));
    }

    /** The configured radius for a spoken tier, in blocks. */
    public int blocks(VoiceRange range) {
        return switch (range) {
            case WHISPER -> whisper;
            case NORMAL -> normal;
            case SHOUT -> shout;
        };
    }
}
