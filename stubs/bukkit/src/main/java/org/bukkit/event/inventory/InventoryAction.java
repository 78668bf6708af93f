// Stand-in for the Bukkit API: what a click does to the items.
package org.bukkit.event.inventory;

/**
 * Bukkit has more actions, such as HOTBAR_SWAP and the DROP ones.
 */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_SOME, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR, UNKNOWN
}
