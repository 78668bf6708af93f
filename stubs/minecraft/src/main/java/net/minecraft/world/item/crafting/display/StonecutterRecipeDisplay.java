// Stand-in for Minecraft: how a stonecutter recipe is shown.
package net.minecraft.world.item.crafting.display;

/**
 * Unlike Minecraft's, it has no crafting-station field.
 */
public record StonecutterRecipeDisplay(SlotDisplay input, SlotDisplay result) implements RecipeDisplay {}
