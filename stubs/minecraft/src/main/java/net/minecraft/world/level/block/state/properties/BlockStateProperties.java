// Stand-in for Minecraft: the block-state properties the stand-in's blocks use.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    /**
     * Values are plain strings, while Minecraft's axis property is an enum.
     */
    public static final Property<String> AXIS = new Property<>("axis", List.of("x", "y", "z"));
}
