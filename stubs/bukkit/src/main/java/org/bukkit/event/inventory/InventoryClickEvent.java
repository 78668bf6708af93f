// Stand-in for the Bukkit API: a click in an open screen, before the server applies it.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final InventoryView view;
    private final Player who;
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    /**
     * Unlike Bukkit's, this constructor takes the clicker and no slot type.
     */
    public InventoryClickEvent(InventoryView view, Player who, int rawSlot, ClickType click, InventoryAction action) {
        this.view = view;
        this.who = who;
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public InventoryView getView() { return view; }

    /**
     * Returns Player here; Bukkit's getWhoClicked returns HumanEntity.
     */
    public Player getWhoClicked() { return who; }

    public int getRawSlot() { return rawSlot; }

    public ClickType getClick() { return click; }

    public InventoryAction getAction() { return action; }

    public ItemStack getCurrentItem() {
        Inventory in = view.getInventory(rawSlot);
        return in == null ? null : in.getItem(view.convertSlot(rawSlot));
    }

    public void setCurrentItem(ItemStack item) {
        Inventory in = view.getInventory(rawSlot);
        if (in != null) in.setItem(view.convertSlot(rawSlot), item);
    }
}
