// Stand-in for Minecraft: the fluids of the stand-in world.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid(Set.of());
    /**
     * Only water exists here, whereas Minecraft also has lava and the flowing kinds of both.
     */
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER));
}
