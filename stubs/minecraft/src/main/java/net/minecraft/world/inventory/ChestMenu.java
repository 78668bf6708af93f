// Stand-in for Minecraft: a chest window, rows of 9 container slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        // Minecraft's ChestMenu first checks that the container has rows * 9 slots and calls
        // startOpen on it, but this stub adds the slots without either step.
        for (int i = 0; i < rows * 9; i++) addSlot(new Slot(container, i));
        addStandardInventorySlots(playerInventory);
    }

    public Container getContainer() { return container; }

    public int getRowCount() { return containerRows; }

    /** Shift-click: chest to inventory (from its end), inventory to chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot s = slots.get(index);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = s.getItem();
        ItemStack before = stack.copy();
        int chest = containerRows * 9;
        boolean moved = index < chest ? moveItemStackTo(stack, chest, slots.size(), true)
                : moveItemStackTo(stack, 0, chest, false);
        if (!moved) return ItemStack.EMPTY;
        s.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
}
