// Stand-in for Minecraft: how a shapeless crafting recipe is shown.
package net.minecraft.world.item.crafting.display;

/**
 * Unlike Minecraft's, it has no crafting-station field.
 */
public record ShapelessCraftingRecipeDisplay(java.util.List<SlotDisplay> ingredients, SlotDisplay result) implements RecipeDisplay {}
