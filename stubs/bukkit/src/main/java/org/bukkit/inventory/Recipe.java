// Stand-in for the Bukkit API: a recipe with a result.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
