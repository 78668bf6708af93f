package com.vellania.minecraft.voice;

/**
 * A named distance a voice carries. The {@linkplain #of(String) key} is what
 * crosses the wire.
 */
public enum VoiceRange {
    /**
     * Declaration order is the cycling order used by next(). Reordering or adding a constant
     * changes it.
     */
    WHISPER("whisper", "Whisper"),
    NORMAL("normal", "Normal"),
    SHOUT("shout", "Shout");

    /** Longest a range key may be. */
    public static final int MAX_LENGTH = 16;

    public final String key;
    /** Display name of the range. */
    public final String label;

    VoiceRange(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /** The range a wire key names, or {@code null}. */
    public static VoiceRange of(String key) {
        if (key == null) return null;
        // Matching is exact and case-sensitive against key, never label, so "Whisper" does not
        // match.
        for (VoiceRange r : values()) if (r.key.equals(key)) return r;
        return null;
    }

    /** The next range, wrapping after {@link #SHOUT}, for cycling with one key. */
    public VoiceRange next() {
        return values()[(ordinal() + 1) % values().length];
    }
}
