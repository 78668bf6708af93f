/*
 * Turns the server's item registry and recipe list into a catalog of items and recipe
 * descriptions. `read` walks every material and every registered recipe, and hands each recipe to
 * `describe`. `describe` flattens each supported recipe kind into a type name, a grid width and
 * height, one list of accepted item ids per slot, and the result id and count. PaperBridge calls
 * `read` only on the main thread, either directly or through `callSyncMethod`.
 */
package com.vellania.minecraft.paper;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.StonecuttingRecipe;

/**
 * Reads every registered item and recipe into a catalog.
 */
final class PaperCatalog {

    private PaperCatalog() {}

    static com.vellania.minecraft.catalog.Catalog read() {
        List<com.vellania.minecraft.catalog.Catalog.Item> items = new ArrayList<>();
        for (Material m : Material.values()) {
            // Non-items, air and legacy materials are skipped, so each entry is a current item
            // that can be held.
            if (!m.isItem() || m.isAir() || m.isLegacy()) continue;
            String id = m.getKey().toString();
            // The name is built from the key's path without its namespace, e.g. oak_planks rather
            // than minecraft:oak_planks.
            items.add(new com.vellania.minecraft.catalog.Catalog.Item(
                id, com.vellania.minecraft.trade.TradeSummary.pretty(m.getKey().getKey())));
        }

        List<com.vellania.minecraft.catalog.Catalog.Recipe> recipes = new ArrayList<>();
        java.util.Iterator<Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            // Both `next()` and `describe` sit inside the try, so an exception from either drops
            // only that recipe.
            try {
                Recipe r = it.next();
                com.vellania.minecraft.catalog.Catalog.Recipe out = describe(r);
                if (out != null) recipes.add(out);
            } catch (RuntimeException ignored) {
                // A recipe that cannot be read is skipped rather than failing the whole catalog.
            }
        }
        return new com.vellania.minecraft.catalog.Catalog(items, recipes);
    }

    static com.vellania.minecraft.catalog.Catalog.Recipe describe(Recipe r) {
        ItemStack out = r.getResult();
        // Recipes with no result or an air result give null, and `read` leaves them out.
        if (out == null || out.getType().isAir()) return null;
        String result = out.getType().getKey().toString();
        int n = out.getAmount();

        if (r instanceof ShapedRecipe s) {
            String[] shape = s.getShape();
            int w = 0;
            // The grid width is the longest row, and shorter rows are padded with blank slots. For
            // shape {"AB","C"}, w is 2 and the slots are A, B, C and one blank, for a 2 by 2 grid.
            for (String row : shape) w = Math.max(w, row.length());
            List<List<String>> in = new ArrayList<>();
            for (String row : shape) {
                for (int x = 0; x < w; x++) {
                    char c = x < row.length() ? row.charAt(x) : ' ';
                    // Slots are added row by row. A space, or a key missing from the choice map
                    // (null reaches `ids`), gives an empty list.
                    in.add(c == ' ' ? List.of() : ids(s.getChoiceMap().get(c)));
                }
            }
            return new com.vellania.minecraft.catalog.Catalog.Recipe(
                "crafting_shaped", w, shape.length, in, result, n);
        }
        if (r instanceof ShapelessRecipe s) {
            List<List<String>> in = new ArrayList<>();
            for (org.bukkit.inventory.RecipeChoice c : s.getChoiceList()) in.add(ids(c));
            // A shapeless recipe is one row whose width is its ingredient count.
            return new com.vellania.minecraft.catalog.Catalog.Recipe(
                "crafting_shapeless", in.size(), 1, in, result, n);
        }
        if (r instanceof CookingRecipe<?> c) {
            // Chosen by the recipe's type, so a server's own subclasses count too. Any other
            // cooking recipe is reported as smelting.
            String type = r instanceof org.bukkit.inventory.BlastingRecipe ? "blasting"
                : r instanceof org.bukkit.inventory.SmokingRecipe ? "smoking"
                : r instanceof org.bukkit.inventory.CampfireRecipe ? "campfire" : "smelting";
            return new com.vellania.minecraft.catalog.Catalog.Recipe(
                type, 1, 1, List.of(ids(c.getInputChoice())), result, n);
        }
        if (r instanceof StonecuttingRecipe s) {
            return new com.vellania.minecraft.catalog.Catalog.Recipe(
                "stonecutting", 1, 1, List.of(ids(s.getInputChoice())), result, n);
        }
        if (r instanceof SmithingTransformRecipe s) {
            // Slot order is template, base, addition.
            List<List<String>> in = List.of(ids(s.getTemplate()), ids(s.getBase()), ids(s.getAddition()));
            return new com.vellania.minecraft.catalog.Catalog.Recipe(
                "smithing", 3, 1, in, result, n);
        }
        return null; // other recipe types are not described
    }

    /** Every item a slot accepts, by id. */
    private static List<String> ids(org.bukkit.inventory.RecipeChoice c) {
        List<String> out = new ArrayList<>();
        // Any other choice kind, or null, gives an empty list.
        if (c instanceof org.bukkit.inventory.RecipeChoice.MaterialChoice m) {
            for (Material x : m.getChoices()) out.add(x.getKey().toString());
        } else if (c instanceof org.bukkit.inventory.RecipeChoice.ExactChoice e) {
            // Exact choices keep only the item type; the amount and other item data are dropped.
            for (ItemStack x : e.getChoices()) out.add(x.getType().getKey().toString());
        }
        return out;
    }
}
