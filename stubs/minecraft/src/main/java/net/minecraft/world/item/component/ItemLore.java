// Stand-in for Minecraft: the lines under an item's name.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Minecraft's record also holds styled lines.
 */
public record ItemLore(List<Component> lines) {}
