// Stand-in for Minecraft: the server's recipes (a handful, built in).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        SlotDisplay planks = new SlotDisplay.TagSlotDisplay(ItemTags.PLANKS);
        SlotDisplay none = new SlotDisplay.Empty();
        add("oak_planks", new ShapelessRecipe(List.of(item(Items.OAK_LOG)), new ItemStack(Items.OAK_PLANKS, 4)));
        add("stick", new ShapedRecipe(1, 2, List.of(planks, planks), new ItemStack(Items.STICK, 4)));
        add("crafting_table", new ShapedRecipe(2, 2, List.of(planks, planks, planks, planks), new ItemStack(Items.CRAFTING_TABLE)));
        add("bread", new ShapedRecipe(3, 1, List.of(item(Items.WHEAT), item(Items.WHEAT), item(Items.WHEAT)), new ItemStack(Items.BREAD)));
        // This is not Minecraft's clock recipe, which uses gold ingots and redstone in a 3x3 grid.
        add("clock", new ShapedRecipe(3, 1, List.of(none, item(Items.IRON_INGOT), none), new ItemStack(Items.CLOCK)));
        add("iron_ingot_from_smelting_raw_iron", new SmeltingRecipe(item(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT)));
        add("iron_ingot_from_blasting_raw_iron", new BlastingRecipe(item(Items.RAW_IRON), new ItemStack(Items.IRON_INGOT)));
        add("stone", new SmeltingRecipe(item(Items.COBBLESTONE), new ItemStack(Items.STONE)));
        add("stone_bricks_from_stonecutting", new StonecutterRecipe(item(Items.STONE), new ItemStack(Items.STONE_BRICKS)));
    }

    private static SlotDisplay item(Item i) { return new SlotDisplay.ItemSlotDisplay(i); }

    private void add(String id, Recipe<?> r) {
        recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(id)), r));
    }

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableList(recipes); }
}
