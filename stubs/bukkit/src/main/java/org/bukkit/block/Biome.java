// Stand-in for the Bukkit API: the biomes of the stand-in worlds.
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, RIVER, NETHER_WASTES, THE_END;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT)); }
}
