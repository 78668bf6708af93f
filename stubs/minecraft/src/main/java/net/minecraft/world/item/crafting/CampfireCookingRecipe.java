// Stand-in for Minecraft: cooking in a campfire.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class CampfireCookingRecipe extends AbstractCookingRecipe {
    public CampfireCookingRecipe(SlotDisplay ingredient, ItemStack result) { super(ingredient, result); }
}
