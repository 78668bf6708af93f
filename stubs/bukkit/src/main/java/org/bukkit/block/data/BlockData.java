// Stand-in for the Bukkit API: a block's state, its properties and its map colour.
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;

public final class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }

    /** "minecraft:oak_log[axis=y]": the key and, where the block has any, its properties. */
    public String getAsString() {
        return material.getKey() + (material.properties().isEmpty() ? "" : "[" + material.properties() + "]");
    }

    public Color getMapColor() { return Color.fromRGB(material.mapColor()); }

    @Override public boolean equals(Object o) { return o instanceof BlockData d && d.material == material; }

    @Override public int hashCode() { return material.hashCode(); }
}
