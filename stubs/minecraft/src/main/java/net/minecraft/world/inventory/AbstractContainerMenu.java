// Stand-in for Minecraft: an open window of slots, the item on the cursor, clicks and slot updates to the player.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Slot number used for clicks outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() { return menuType; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    /** The player's main slots then hotbar, after the window's own slots. */
    protected void addStandardInventorySlots(Inventory inventory) {
        for (int i = 9; i < Inventory.SIZE; i++) addSlot(new Slot(inventory, i));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i));
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) { this.synchronizer = synchronizer; }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** One click on a slot (or outside the window, {@link #SLOT_CLICKED_OUTSIDE}). */
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        switch (type) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                // Runs quickMoveStack once; Minecraft calls it again and again while it returns a
                // stack and the slot still holds the same item.
                if (slotId >= 0 && slotId < slots.size()) quickMoveStack(player, slotId);
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> throwFrom(slotId, button, player);
            // Creative cloning, dragging and double-click gathering: the stand-in's console has no
            // way to make these clicks, so they change nothing.
            default -> { }
        }
    }

    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? takeCarried() : carried.split(1), true);
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot s = slots.get(slotId);
        ItemStack in = s.getItem();
        if (carried.isEmpty()) {
            if (in.isEmpty()) return;
            carried = in.split(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
            // There are no mayPickup or mayPlace checks anywhere in these clicks, while Minecraft
            // asks the slot before taking from it or putting into it.
            s.set(in.isEmpty() ? ItemStack.EMPTY : in);
        } else if (in.isEmpty()) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, s.getMaxStackSize(carried));
            s.set(carried.split(n));
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        } else if (ItemStack.isSameItemSameComponents(in, carried)) {
            int n = Math.min(button == 0 ? carried.getCount() : 1, s.getMaxStackSize(in) - in.getCount());
            if (n > 0) {
                in.grow(n);
                carried.shrink(n);
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
                s.setChanged();
            }
        } else {
            // The swap goes ahead however many items are carried, whereas Minecraft swaps only
            // when the carried count fits the slot's maximum stack size.
            s.set(carried);
            carried = in;
        }
    }

    private ItemStack takeCarried() {
        ItemStack c = carried;
        carried = ItemStack.EMPTY;
        return c;
    }

    private void swap(int slotId, int button, Player player) {
        // Buttons 0 to 8 are the hotbar keys; the stand-in player has no offhand (button 40).
        if (slotId < 0 || slotId >= slots.size() || button < 0 || button > 8) return;
        Slot s = slots.get(slotId);
        Inventory inv = player.getInventory();
        ItemStack hot = inv.getItem(button);
        ItemStack here = s.getItem();
        s.set(hot);
        inv.setItem(button, here);
    }

    private void throwFrom(int slotId, int button, Player player) {
        if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) return;
        Slot s = slots.get(slotId);
        ItemStack in = s.getItem();
        if (in.isEmpty()) return;
        ItemStack out = in.split(button == 0 ? 1 : in.getCount());
        s.set(in.isEmpty() ? ItemStack.EMPTY : in);
        player.drop(out, true);
    }

    /** Moves as much of {@code stack} as fits into slots start..end-1: onto equal stacks, then empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean backwards) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(backwards ? end - 1 - k : start + k);
                ItemStack in = s.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        stack.shrink(n);
                        s.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && in.isEmpty()) {
                    // Goes on filling every empty slot in range until the stack runs out;
                    // Minecraft fills at most one empty slot per call.
                    s.set(stack.split(s.getMaxStackSize(stack)));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** The window closed: what is on the cursor goes back to the player. */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        ItemStack back = takeCarried();
        if (!player.getInventory().add(back) && !back.isEmpty()) player.drop(back, false);
    }

    /** Sends the player the slots that changed since the last update. */
    public void broadcastChanges() {
        Map<Integer, ItemStack> changed = new LinkedHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(now, remoteSlots.get(i))) {
                remoteSlots.set(i, now.copy());
                changed.put(i, now);
            }
        }
        boolean carriedChanged = !ItemStack.matches(carried, remoteCarried);
        remoteCarried = carried.copy();
        if ((!changed.isEmpty() || carriedChanged) && synchronizer != null) {
            // One line of text for the whole update here, where Minecraft sends each changed slot
            // and the cursor as packets of their own.
            synchronizer.send(this, describe(changed, true) + (carriedChanged ? " | cursor " + describe(carried) : ""));
        }
    }

    /** Sends the player the whole window. */
    public void sendAllDataToRemote() {
        Map<Integer, ItemStack> all = new LinkedHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            remoteSlots.set(i, now.copy());
            if (!now.isEmpty()) all.put(i, now);
        }
        remoteCarried = carried.copy();
        if (synchronizer != null) {
            synchronizer.send(this, (all.isEmpty() ? "slots all empty" : describe(all, false))
                    + (carried.isEmpty() ? "" : " | cursor " + describe(carried)));
        }
    }

    /** "slots 0,1=stone x64 | 4=black_stained_glass_pane x1 " "", equal stacks grouped. */
    private static String describe(Map<Integer, ItemStack> slots, boolean changes) {
        if (slots.isEmpty()) return changes ? "slots unchanged" : "";
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        slots.forEach((i, s) -> {
            StringBuilder sb = groups.computeIfAbsent(describe(s), k -> new StringBuilder());
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        });
        StringBuilder out = new StringBuilder("slots ");
        groups.forEach((d, ids) -> {
            if (out.length() > 6) out.append(" | ");
            out.append(ids).append('=').append(d);
        });
        return out.toString();
    }

    public static String describe(ItemStack s) {
        if (s.isEmpty()) return "empty";
        String d = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath() + " x" + s.getCount();
        var name = s.get(DataComponents.CUSTOM_NAME);
        return name == null ? d : d + " \"" + name.getString() + "\"";
    }
}
