// Stand-in for the Bukkit API: how a slot was clicked.
package org.bukkit.event.inventory;

/**
 * Bukkit also has NUMBER_KEY, MIDDLE and window-border clicks, absent here.
 */
public enum ClickType { LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK, CREATIVE, DROP, CONTROL_DROP, SWAP_OFFHAND }
