// Stand-in for Minecraft: how a smithing recipe is shown.
package net.minecraft.world.item.crafting.display;

public record SmithingRecipeDisplay(SlotDisplay template, SlotDisplay base, SlotDisplay addition, SlotDisplay result) implements RecipeDisplay {}
