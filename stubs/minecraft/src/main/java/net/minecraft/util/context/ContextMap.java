// Stand-in for Minecraft: the values a recipe display is resolved against (here, the level).
package net.minecraft.util.context;

import net.minecraft.world.level.Level;

public final class ContextMap {
    private final Level level;

    public ContextMap(Level level) { this.level = level; }

    public Level level() { return level; }
}
