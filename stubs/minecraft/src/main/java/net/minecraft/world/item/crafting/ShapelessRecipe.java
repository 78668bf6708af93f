// Stand-in for Minecraft: a crafting recipe whose ingredients go anywhere in the grid.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record ShapelessRecipe(List<SlotDisplay> ingredients, ItemStack result) implements Recipe<Object> {
    @Override
    public List<RecipeDisplay> display() {
        return List.of(new ShapelessCraftingRecipeDisplay(ingredients, new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
