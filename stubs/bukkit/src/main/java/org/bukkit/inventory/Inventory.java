// Stand-in for the Bukkit API: a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }

    public int getSize() { return slots.length; }

    /** Stand-in only: the title the screen shows. */
    public String getTitle() { return title; }

    public ItemStack getItem(int slot) { return slots[slot]; }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() { return slots.clone(); }

    /**
     * Puts the stacks in, topping up similar stacks first and then filling empty slots. Returns what did
     * not fit, keyed by the index of the argument it came from.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null entry fails here with a NullPointerException; Bukkit rejects it with an
            // IllegalArgumentException.
            ItemStack rest = items[i].clone();
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                ItemStack in = slots[s];
                if (in == null || !in.isSimilar(rest)) continue;
                int move = Math.min(in.getMaxStackSize() - in.getAmount(), rest.getAmount());
                if (move <= 0) continue;
                in.setAmount(in.getAmount() + move);
                rest.setAmount(rest.getAmount() - move);
            }
            for (int s = 0; s < slots.length && rest.getAmount() > 0; s++) {
                if (slots[s] != null) continue;
                int move = Math.min(rest.getMaxStackSize(), rest.getAmount());
                ItemStack put = rest.clone();
                put.setAmount(move);
                slots[s] = put;
                rest.setAmount(rest.getAmount() - move);
            }
            if (rest.getAmount() > 0) left.put(i, rest);
        }
        return left;
    }

    public void clear() { java.util.Arrays.fill(slots, null); }
}
