// Stand-in for Minecraft: the player's own inventory window; slot n is inventory slot n (0 to 8 the hotbar).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(MenuType.INVENTORY, 0);
        // Unlike Minecraft's window, there are no crafting, armor or offhand slots.
        for (int i = 0; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i));
    }

    /** Shift-click: hotbar to main slots and back. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot s = slots.get(index);
        if (!s.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = s.getItem();
        ItemStack before = stack.copy();
        boolean moved = index < 9 ? moveItemStackTo(stack, 9, Inventory.SIZE, false) : moveItemStackTo(stack, 0, 9, false);
        if (!moved) return ItemStack.EMPTY;
        s.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
}
