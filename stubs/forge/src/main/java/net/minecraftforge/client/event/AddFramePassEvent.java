// Stand-in for Forge: posted while each level frame's graph is built, after the world's own passes; passes
// added here run in that frame.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddFramePassEvent {
    public static final EventBus<AddFramePassEvent> BUS = new EventBus<>();

    private final Map<Identifier, FramePassManager.PassDefinition> passes = new LinkedHashMap<>();

    public void addPass(Identifier name, FramePassManager.PassDefinition pass) {
        if (passes.putIfAbsent(name, pass) != null) throw new IllegalArgumentException("Pass " + name + " is already added");
    }

    /** Stand-in: the passes added, in order. */
    public Map<Identifier, FramePassManager.PassDefinition> passes() { return passes; }
}
