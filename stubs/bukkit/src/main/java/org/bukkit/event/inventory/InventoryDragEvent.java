// Stand-in for the Bukkit API: a drag across several slots of an open screen.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {
    private final InventoryView view;
    private final Player who;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Player who, Set<Integer> rawSlots) {
        this.view = view;
        this.who = who;
        this.rawSlots = rawSlots;
    }

    public InventoryView getView() { return view; }

    public Player getWhoClicked() { return who; }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
