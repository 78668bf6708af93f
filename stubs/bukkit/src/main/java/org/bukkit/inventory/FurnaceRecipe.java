// Stand-in for the Bukkit API: a furnace recipe.
package org.bukkit.inventory;

public class FurnaceRecipe extends CookingRecipe<FurnaceRecipe> {
    public FurnaceRecipe(ItemStack result, RecipeChoice input) { super(result, input); }
}
