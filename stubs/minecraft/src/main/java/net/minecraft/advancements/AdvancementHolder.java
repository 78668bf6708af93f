// Stand-in for Minecraft: an advancement with its id (e.g. minecraft:story/mine_stone).
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {}
