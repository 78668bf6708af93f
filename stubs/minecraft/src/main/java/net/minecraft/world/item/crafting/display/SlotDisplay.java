// Stand-in for Minecraft: what one recipe slot shows (an item, a stack, any item of a tag, or nothing).
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface SlotDisplay {
    /** The stacks this slot stands for. */
    List<ItemStack> resolveForStacks(ContextMap context);

    record Empty() implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(); }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(new ItemStack(item)); }
    }

    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override public List<ItemStack> resolveForStacks(ContextMap context) { return List.of(stack.copy()); }
    }

    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(ContextMap context) {
            List<ItemStack> out = new ArrayList<>();
            // Ignores the context and reads the global registry's tag, while Minecraft resolves
            // tags through registries held in the context.
            for (Item i : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(i));
            return out;
        }
    }
}
