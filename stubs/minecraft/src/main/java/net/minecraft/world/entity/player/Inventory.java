// Stand-in for Minecraft: a player's 36 main slots (0 to 8 are the hotbar).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;

    public final Player player;
    private final List<ItemStack> items = new ArrayList<>(SIZE);

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < SIZE; i++) items.add(ItemStack.EMPTY);
    }

    /** The live list of the main slots (no armour or offhand). */
    public List<ItemStack> getNonEquipmentItems() { return items; }

    /**
     * 36 here; Minecraft's inventory also counts its armour and offhand slots, for 41.
     */
    @Override public int getContainerSize() { return SIZE; }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.EMPTY; }

    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack == null ? ItemStack.EMPTY : stack); }

    /**
     * Puts a stack in: first onto matching stacks that are not full, then into empty slots. The
     * given stack shrinks by what went in; true when all of it did.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (ItemStack have : items) {
            if (have.isEmpty() || !ItemStack.isSameItemSameComponents(have, stack)) continue;
            int move = Math.min(have.getMaxStackSize() - have.getCount(), stack.getCount());
            if (move <= 0) continue;
            have.grow(move);
            stack.shrink(move);
            if (stack.isEmpty()) return true;
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (!items.get(i).isEmpty()) continue;
            items.set(i, stack.split(stack.getMaxStackSize()));
        }
        return stack.isEmpty();
    }

    public void clearContent() {
        for (int i = 0; i < SIZE; i++) items.set(i, ItemStack.EMPTY);
    }
}
