// Stand-in for Minecraft: a recipe, known to the catalog through its displays.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.display.RecipeDisplay;

public interface Recipe<I> {
    /**
     * Minecraft's recipes also match and assemble inputs.
     */
    List<RecipeDisplay> display();
}
