// Stand-in for the Bukkit API: a smithing table upgrade.
package org.bukkit.inventory;

public class SmithingTransformRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice template;
    private final RecipeChoice base;
    private final RecipeChoice addition;

    /**
     * Takes no NamespacedKey, unlike Bukkit's constructor, which takes the recipe key first.
     */
    public SmithingTransformRecipe(ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        this.result = result;
        this.template = template;
        this.base = base;
        this.addition = addition;
    }

    public RecipeChoice getTemplate() { return template; }

    public RecipeChoice getBase() { return base; }

    public RecipeChoice getAddition() { return addition; }

    @Override public ItemStack getResult() { return result.clone(); }
}
