// Stand-in for Minecraft: cooking in a smoker.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(SlotDisplay ingredient, ItemStack result) { super(ingredient, result); }
}
