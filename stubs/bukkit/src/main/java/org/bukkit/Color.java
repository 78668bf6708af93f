// Stand-in for the Bukkit API: an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb & 0xFFFFFF; }

    /**
     * Excess high bits are masked off here; Bukkit's fromRGB throws IllegalArgumentException
     * instead.
     */
    public static Color fromRGB(int rgb) { return new Color(rgb); }

    public int asRGB() { return rgb; }
}
