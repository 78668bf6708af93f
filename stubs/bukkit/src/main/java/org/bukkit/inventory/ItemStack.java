// Stand-in for the Bukkit API: a stack of items of one type, with optional meta.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (a blank one when the stack has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta m) {
        // Always reports success, even for air or a meta that fits no material; Bukkit's
        // setItemMeta returns false when the meta cannot be applied to the material.
        this.meta = m == null || m.equals(new ItemMeta()) ? null : m.clone();
        return true;
    }

    /** Same type and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(o.meta, meta);
    }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override public String toString() {
        String name = meta != null && meta.getDisplayName() != null ? " \"" + meta.getDisplayName() + "\"" : "";
        return type.getKey().getKey() + " x" + amount + name;
    }
}
