// Stand-in for Minecraft: a plain list of item slots.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.size(); }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }

    /**
     * Stores the stack as given; Minecraft's SimpleContainer also caps its size and calls
     * setChanged.
     */
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack == null ? ItemStack.EMPTY : stack); }
}
