// Stand-in for Minecraft: how a furnace-like cooking recipe is shown.
package net.minecraft.world.item.crafting.display;

public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay result) implements RecipeDisplay {}
