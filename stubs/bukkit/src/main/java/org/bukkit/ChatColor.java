// Stand-in for the Bukkit API: legacy section-sign colour codes.
package org.bukkit;

public enum ChatColor {
    /**
     * Four colours only; Bukkit's ChatColor has sixteen plus the formatting codes.
     */
    AQUA('b'), GOLD('6'), WHITE('f'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
