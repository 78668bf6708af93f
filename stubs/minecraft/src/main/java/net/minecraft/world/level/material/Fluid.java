// Stand-in for Minecraft: a kind of fluid, with the tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public final class Fluid {
    private final Set<TagKey<Fluid>> tags;

    public Fluid(Set<TagKey<Fluid>> tags) { this.tags = tags; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}
