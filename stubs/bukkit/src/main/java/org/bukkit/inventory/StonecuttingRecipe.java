// Stand-in for the Bukkit API: a stonecutter recipe.
package org.bukkit.inventory;

public class StonecuttingRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * Bukkit's constructor also takes a NamespacedKey first.
     */
    public StonecuttingRecipe(ItemStack result, RecipeChoice input) {
        this.result = result;
        this.input = input;
    }

    public RecipeChoice getInputChoice() { return input; }

    @Override public ItemStack getResult() { return result.clone(); }
}
