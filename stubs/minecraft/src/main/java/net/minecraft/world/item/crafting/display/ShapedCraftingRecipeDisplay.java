// Stand-in for Minecraft: how a shaped crafting recipe is shown.
package net.minecraft.world.item.crafting.display;

/**
 * Unlike Minecraft's, it has no crafting-station field.
 */
public record ShapedCraftingRecipeDisplay(int width, int height, java.util.List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {}
