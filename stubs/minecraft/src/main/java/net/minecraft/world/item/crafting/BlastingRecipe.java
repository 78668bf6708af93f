// Stand-in for Minecraft: cooking in a blast furnace.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(SlotDisplay ingredient, ItemStack result) { super(ingredient, result); }
}
