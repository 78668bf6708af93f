// Stand-in for the Bukkit API: what a recipe slot accepts.
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.Material;

public interface RecipeChoice {
    /** Any of these materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        /**
         * An empty list is taken without complaint; Bukkit's MaterialChoice rejects a choice with
         * no materials.
         */
        public MaterialChoice(Material... choices) { this.choices = List.of(choices); }

        public List<Material> getChoices() { return choices; }
    }

    /** Exactly one of these stacks. */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack... choices) { this.choices = List.of(choices); }

        public List<ItemStack> getChoices() { return choices; }
    }
}
