// Stand-in for Minecraft: cooking in a furnace.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(SlotDisplay ingredient, ItemStack result) { super(ingredient, result); }
}
