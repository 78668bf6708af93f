// Stand-in for Minecraft: what a level frame is drawn from, handed to frame passes (no member is called).
package net.minecraft.client.renderer.state;

public class LevelRenderState {
}
