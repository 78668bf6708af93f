// Stand-in for Minecraft: the client's copy of a level: flat ground (grass at GROUND_Y - 1) and its players.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    /** The top of the ground; players stand here. */
    public static final int GROUND_Y = 64;

    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, new DimensionType(dimension == OVERWORLD, dimension == OVERWORLD ? -64 : 0,
                dimension == OVERWORLD ? 384 : 256));
    }

    public List<AbstractClientPlayer> players() { return players; }

    /** Stand-in: a player entering this level. */
    public void addPlayer(AbstractClientPlayer player) { players.add(player); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Every column is the same here, whatever is loaded; Minecraft reads the block from the
        // level's chunks.
        if (pos.getY() >= GROUND_Y) return Blocks.AIR.defaultBlockState();
        if (pos.getY() == GROUND_Y - 1) return Blocks.GRASS_BLOCK.defaultBlockState();
        return pos.getY() > getMinY() ? Blocks.STONE.defaultBlockState() : Blocks.BEDROCK.defaultBlockState();
    }
}
