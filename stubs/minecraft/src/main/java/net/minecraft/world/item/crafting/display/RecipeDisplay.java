// Stand-in for Minecraft: how a recipe is shown (its ingredients and result).
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    /**
     * Minecraft's interface also requires a crafting station.
     */
    SlotDisplay result();
}
