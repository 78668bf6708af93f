// Stand-in for the Bukkit API: a blasting recipe.
package org.bukkit.inventory;

public class BlastingRecipe extends CookingRecipe<BlastingRecipe> {
    public BlastingRecipe(ItemStack result, RecipeChoice input) { super(result, input); }
}
