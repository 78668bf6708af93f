// Stand-in for Minecraft: one block with its property values.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;
    private final List<Property.Value<?>> values;

    public BlockState(Block block, List<Property.Value<?>> values) {
        this.block = block;
        // There is no setValue here, while Minecraft's states switch to sibling states of the same
        // block.
        this.values = List.copyOf(values);
    }

    public Block getBlock() { return block; }

    /** The property values in the block's own order. */
    public List<Property.Value<?>> getValues() { return values; }

    public boolean isAir() { return block.isAir(); }

    public boolean canOcclude() { return block.occludes(); }

    public FluidState getFluidState() { return new FluidState(block.fluid()); }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.defaultMapColor(); }

    public boolean is(Block b) { return block == b; }

    @Override
    public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
