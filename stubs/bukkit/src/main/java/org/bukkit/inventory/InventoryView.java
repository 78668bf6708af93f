// Stand-in for the Bukkit API: an open screen: the top inventory over the player's own. Raw slots below the top's
// size are the top's; raw slot top size + i is the player's slot i.
package org.bukkit.inventory;

public final class InventoryView {
    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    /** The inventory a raw slot falls in, null outside both. */
    public Inventory getInventory(int raw) {
        return raw < 0 ? null : raw < top.getSize() ? top : raw < top.getSize() + bottom.getSize() ? bottom : null;
    }

    /**
     * Straight offset here; Bukkit maps the first 27 player slots to inventory slots 9 to 35 and
     * the last nine to hotbar slots 0 to 8.
     */
    public int convertSlot(int raw) { return raw < top.getSize() ? raw : raw - top.getSize(); }
}
