// Stand-in for the Bukkit API: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

/**
 * One final class holding only a name and lore; Bukkit's ItemMeta is an interface.
 */
public final class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;

    public void setDisplayName(String name) { this.displayName = name; }

    public String getDisplayName() { return displayName; }

    public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

    @Override public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
}
