// Stand-in for Minecraft: the few block kinds of the stand-in world.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

/**
 * Only eleven blocks exist in this stub, whereas Minecraft's Blocks registers hundreds.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(MapColor.NONE, false, null));
    public static final Block STONE = register("stone", new Block(MapColor.STONE, true, null));
    public static final Block DIRT = register("dirt", new Block(MapColor.DIRT, true, null));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(MapColor.GRASS, true, null));
    public static final Block SAND = register("sand", new Block(MapColor.SAND, true, null));
    public static final Block BEDROCK = register("bedrock", new Block(MapColor.DEEPSLATE, true, null));
    public static final Block WATER = register("water", new Block(MapColor.WATER, false, Fluids.WATER));
    public static final Block OAK_LOG = register("oak_log",
            new Block(MapColor.WOOD, true, null, BlockStateProperties.AXIS.value("y")));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(MapColor.PLANT, false, null));
    public static final Block NETHERRACK = register("netherrack", new Block(MapColor.NETHER, true, null));
    public static final Block END_STONE = register("end_stone", new Block(MapColor.END_STONE, true, null));

    private static Block register(String id, Block b) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(id), b);
    }

    /** Loads this class, which registers its blocks. */
    public static void bootstrap() {}
}
