// Stand-in for Minecraft: one input cut into a result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

public record StonecutterRecipe(SlotDisplay input, ItemStack result) implements Recipe<Object> {
    @Override
    public List<RecipeDisplay> display() {
        return List.of(new StonecutterRecipeDisplay(input, new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
