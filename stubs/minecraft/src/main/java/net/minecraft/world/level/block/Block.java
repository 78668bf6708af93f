// Stand-in for Minecraft: a kind of block.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public class Block {
    private final MapColor mapColor;
    private final boolean occludes;
    private final Fluid fluid;
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean occludes, Fluid fluid, Property.Value<?>... defaults) {
        this.mapColor = mapColor;
        this.occludes = occludes;
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        // Builds one fixed state, while Minecraft's blocks carry a state for every combination of
        // their property values.
        this.defaultState = new BlockState(this, List.of(defaults));
    }

    public BlockState defaultBlockState() { return defaultState; }

    public MapColor defaultMapColor() { return mapColor; }

    public boolean isAir() { return this == Blocks.AIR; }

    public boolean occludes() { return occludes; }

    public Fluid fluid() { return fluid; }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
