// Stand-in for Forge: a mod's own pass in the level frame graph.
package net.minecraftforge.client;

import com.mojang.blaze3d.framegraph.FramePass;

import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.LevelRenderState;

public final class FramePassManager {
    private FramePassManager() {}

    public interface PassDefinition {
        /** Declares the targets the pass uses; a pass declaring none is culled. */
        void targets(LevelTargetBundle targets, FramePass pass);

        /** Runs the pass, in the frame's order. */
        void executes(LevelRenderState state);
    }
}
