// Stand-in for Minecraft: the fluid a block holds (empty for most blocks).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public Fluid getType() { return fluid; }
}
