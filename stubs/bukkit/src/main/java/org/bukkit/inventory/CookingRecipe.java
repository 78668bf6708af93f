// Stand-in for the Bukkit API: a recipe cooked from one input (furnace, blast furnace, smoker, campfire).
package org.bukkit.inventory;

public abstract class CookingRecipe<T extends CookingRecipe<T>> implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    /**
     * Takes no key, experience or cooking time, unlike Bukkit's constructors.
     */
    protected CookingRecipe(ItemStack result, RecipeChoice input) {
        this.result = result;
        this.input = input;
    }

    public RecipeChoice getInputChoice() { return input; }

    @Override public ItemStack getResult() { return result.clone(); }
}
