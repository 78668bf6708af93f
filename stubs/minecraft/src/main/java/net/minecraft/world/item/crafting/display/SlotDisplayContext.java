// Stand-in for Minecraft: builds the context recipe slots are resolved in.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
    private SlotDisplayContext() {}

    /**
     * Wraps only the level, while Minecraft's map also holds fuel values and registries.
     */
    public static ContextMap fromLevel(Level level) { return new ContextMap(level); }
}
