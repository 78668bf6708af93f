// Stand-in for the Bukkit API: an advancement, known by its key.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

/**
 * Only the key; Bukkit's also has criteria.
 */
public final class Advancement {
    private final NamespacedKey key;

    public Advancement(NamespacedKey key) { this.key = key; }

    public NamespacedKey getKey() { return key; }
}
