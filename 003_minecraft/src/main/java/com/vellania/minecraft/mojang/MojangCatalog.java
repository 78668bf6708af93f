package com.vellania.minecraft.mojang;

import com.vellania.minecraft.catalog.Catalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.BlastingRecipe;
import net.minecraft.world.item.crafting.CampfireCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmokingRecipe;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

/**
 * Builds the item and recipe catalog snapshot from the item registry and the server's recipe
 * manager. Recipes are read through their displays, with slots resolved to item ids.
 *
 * The read runs on the server thread, so {@link #snapshot} hands it over there with a bounded
 * wait. It is best-effort: a null answer just omits the catalog.
 */
public final class MojangCatalog {

    private MojangCatalog() {}

    public static Catalog snapshot(MinecraftServer server) {
        try {
            // Bounded wait: a stalled server thread costs only this snapshot.
            if (!server.isRunning() || server.isStopped()) return null;
            // Waiting here for a task queued to this same thread would stall for the full timeout,
            // so the read runs inline.
            if (server.isSameThread()) return read(server);
            java.util.concurrent.CompletableFuture<Catalog> task = server.submit(() -> read(server));
            try {
                // A stalled server thread costs at most 20 seconds, after which the catalog is
                // omitted.
                return task.get(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                // cancel(false) does not interrupt. A read already under way still finishes, and
                // its result is dropped.
                task.cancel(false);
                return null;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Any other failure, including an exception thrown by read, gives null instead of
            // propagating.
            return null;
        }
    }

    static Catalog read(MinecraftServer server) {
        List<Catalog.Item> items = new ArrayList<>();
        // Every registered item except air, named by its default stack's hover name.
        for (var entry : BuiltInRegistries.ITEM.entrySet()) {
            Item item = entry.getValue();
            String id = Mc.id(entry.getKey());
            // Air has no usable stack, so it is left out of the item list.
            if (id.equals("minecraft:air")) continue;
            items.add(new Catalog.Item(id, item.getDefaultInstance().getHoverName().getString()));
        }

        List<Catalog.Recipe> recipes = new ArrayList<>();
        ContextMap ctx = SlotDisplayContext.fromLevel(server.overworld());
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            try {
                // One RecipeHolder can yield several displays.
                for (RecipeDisplay d : holder.value().display()) {
                    Catalog.Recipe r = describe(holder, d, ctx);
                    if (r != null) recipes.add(r);
                }
            } catch (RuntimeException ignored) {
                // a recipe that fails to display is skipped, never a failed snapshot
            }
        }
        return new Catalog(items, recipes);
    }

    private static Catalog.Recipe describe(RecipeHolder<?> holder, RecipeDisplay d, ContextMap ctx) {
        // Only the first resolved stack names the result. A display whose result resolves to
        // nothing is dropped.
        ItemStack out = first(d.result(), ctx);
        if (out == null) return null;
        String result = BuiltInRegistries.ITEM.getKey(out.getItem()).toString();
        int n = out.getCount();

        if (d instanceof ShapedCraftingRecipeDisplay shaped) {
            List<List<String>> in = new ArrayList<>();
            for (SlotDisplay s : shaped.ingredients()) in.add(ids(s, ctx));
            return new Catalog.Recipe("crafting_shaped", shaped.width(), shaped.height(), in, result, n);
        }
        if (d instanceof ShapelessCraftingRecipeDisplay shapeless) {
            List<List<String>> in = new ArrayList<>();
            for (SlotDisplay s : shapeless.ingredients()) in.add(ids(s, ctx));
            // Shapeless recipes are laid out as one row, so 3 ingredients give width 3, height 1.
            return new Catalog.Recipe("crafting_shapeless", in.size(), 1, in, result, n);
        }
        if (d instanceof FurnaceRecipeDisplay f) {
            Recipe<?> recipe = holder.value();
            // FurnaceRecipeDisplay is shared by all cooking recipes, so the recipe class picks the
            // type. Any other class counts as smelting.
            String type = recipe instanceof BlastingRecipe ? "blasting"
                    : recipe instanceof SmokingRecipe ? "smoking"
                    : recipe instanceof CampfireCookingRecipe ? "campfire" : "smelting";
            return new Catalog.Recipe(type, 1, 1, List.of(ids(f.ingredient(), ctx)), result, n);
        }
        if (d instanceof StonecutterRecipeDisplay s) {
            return new Catalog.Recipe("stonecutting", 1, 1, List.of(ids(s.input(), ctx)), result, n);
        }
        if (d instanceof SmithingRecipeDisplay s) {
            // A fixed 3×1 row in the order template, base, addition.
            return new Catalog.Recipe("smithing", 3, 1,
                    List.of(ids(s.template(), ctx), ids(s.base(), ctx), ids(s.addition(), ctx)), result, n);
        }
        return null; // other display types are not catalogued
    }

    private static ItemStack first(SlotDisplay slot, ContextMap ctx) {
        List<ItemStack> stacks = slot.resolveForStacks(ctx);
        // An empty first stack counts as no result, even when later stacks are not empty.
        return stacks.isEmpty() || stacks.get(0).isEmpty() ? null : stacks.get(0);
    }

    /** The item ids a slot accepts (a tag resolves to all its member items), empty stacks
     *  skipped and without duplicates. */
    private static List<String> ids(SlotDisplay slot, ContextMap ctx) {
        List<String> out = new ArrayList<>();
        for (ItemStack st : slot.resolveForStacks(ctx)) {
            if (st.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
            // A list lookup rather than a set keeps ids in first-seen order while dropping
            // repeats.
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }
}
