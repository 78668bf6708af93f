// Stand-in for Minecraft: a crafting recipe with a fixed pattern (empty slots are Empty displays).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record ShapedRecipe(int width, int height, List<SlotDisplay> pattern, ItemStack result) implements Recipe<Object> {
    @Override
    public List<RecipeDisplay> display() {
        return List.of(new ShapedCraftingRecipeDisplay(width, height, pattern, new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
