// Stand-in for Minecraft: a dimension's world.
package net.minecraft.world.level;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType type;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, DimensionType type) {
        this.dimension = dimension;
        this.type = type;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return type; }

    @Override public int getMinY() { return type.minY(); }

    @Override public int getHeight() { return type.height(); }

    /** Ticks of the world clock (24000 a day). */
    public long getDefaultClockTime() { return dayTime; }
}
