// Stand-in for the Bukkit API: a campfire recipe.
package org.bukkit.inventory;

public class CampfireRecipe extends CookingRecipe<CampfireRecipe> {
    public CampfireRecipe(ItemStack result, RecipeChoice input) { super(result, input); }
}
