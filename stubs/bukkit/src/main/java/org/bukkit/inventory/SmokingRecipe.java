// Stand-in for the Bukkit API: a smoking recipe.
package org.bukkit.inventory;

public class SmokingRecipe extends CookingRecipe<SmokingRecipe> {
    public SmokingRecipe(ItemStack result, RecipeChoice input) { super(result, input); }
}
