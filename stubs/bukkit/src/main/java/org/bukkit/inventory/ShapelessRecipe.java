// Stand-in for the Bukkit API: a crafting recipe without a shape.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class ShapelessRecipe implements Recipe {
    private final ItemStack result;
    private final List<RecipeChoice> choices = new ArrayList<>();

    public ShapelessRecipe(ItemStack result) { this.result = result; }

    public ShapelessRecipe addIngredient(RecipeChoice choice) {
        // No limit here; Bukkit refuses a tenth ingredient.
        choices.add(choice);
        return this;
    }

    public List<RecipeChoice> getChoiceList() { return new ArrayList<>(choices); }

    @Override public ItemStack getResult() { return result.clone(); }
}
