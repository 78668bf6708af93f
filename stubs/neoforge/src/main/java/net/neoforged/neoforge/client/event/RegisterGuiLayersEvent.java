// Stand-in for NeoForge: posted on the mod bus once, so mods add HUD layers; the stand-in HUD has no layers of
// its own, so each layer added above all is drawn after those added before it.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        if (layers.putIfAbsent(id, layer) != null) throw new IllegalArgumentException("HUD layer " + id + " is already registered");
    }

    /** Stand-in: the layers, bottom first. */
    public Map<Identifier, GuiLayer> layers() { return layers; }
}
