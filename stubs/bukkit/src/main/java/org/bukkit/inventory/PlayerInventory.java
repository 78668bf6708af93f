// Stand-in for the Bukkit API: a player's 36 storage slots (0-8 the hotbar).
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    /**
     * Bukkit's player inventory also has armour and off-hand slots; here getContents and
     * getStorageContents return the same 36 slots.
     */
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, "Inventory"); }

    public ItemStack[] getStorageContents() { return getContents(); }
}
