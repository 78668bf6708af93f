// Stand-in for NeoForge: stages of drawing the level; AfterLevel follows the world's own drawing each frame.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    public static class AfterLevel extends RenderLevelStageEvent {}
}
