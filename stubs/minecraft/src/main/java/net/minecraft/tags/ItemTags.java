// Stand-in for Minecraft: item tags used by the stand-in's recipes.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    private ItemTags() {}

    /**
     * Only two of Minecraft's many item tags.
     */
    public static final TagKey<Item> PLANKS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("planks"));
    public static final TagKey<Item> LOGS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("logs"));
}
