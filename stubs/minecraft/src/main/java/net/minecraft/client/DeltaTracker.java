// Stand-in for Minecraft: the part of a tick passed since the last one, handed to HUD drawing.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = realTime -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean realTime);
}
