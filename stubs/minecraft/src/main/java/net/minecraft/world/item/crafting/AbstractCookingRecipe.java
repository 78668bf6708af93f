// Stand-in for Minecraft: one input cooked into a result (furnace, blast furnace, smoker, campfire).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public abstract class AbstractCookingRecipe implements Recipe<Object> {
    private final SlotDisplay ingredient;
    private final ItemStack result;

    protected AbstractCookingRecipe(SlotDisplay ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public List<RecipeDisplay> display() {
        // Minecraft's furnace display also carries fuel, station, cooking time and experience.
        return List.of(new FurnaceRecipeDisplay(ingredient, new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
