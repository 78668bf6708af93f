// Stand-in for the Bukkit API: a crafting recipe with a shape.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

public class ShapedRecipe implements Recipe {
    private final ItemStack result;
    private String[] shape;
    private final Map<Character, RecipeChoice> choices = new HashMap<>();

    public ShapedRecipe(ItemStack result) { this.result = result; }

    public ShapedRecipe shape(String... rows) {
        this.shape = rows.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice choice) {
        // Any key is stored; Bukkit throws when the key does not appear in the shape.
        choices.put(key, choice);
        return this;
    }

    public String[] getShape() { return shape.clone(); }

    public Map<Character, RecipeChoice> getChoiceMap() { return new HashMap<>(choices); }

    @Override public ItemStack getResult() { return result.clone(); }
}
