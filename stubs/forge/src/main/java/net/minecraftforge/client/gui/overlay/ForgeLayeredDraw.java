// Stand-in for Forge: the HUD's layers, drawn in the order they were added, each over the ones before.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

public final class ForgeLayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker delta);
    }

    private final List<Identifier> names = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    public ForgeLayeredDraw add(Identifier name, Layer layer) {
        if (names.contains(name)) throw new IllegalArgumentException("HUD layer " + name + " is already added");
        names.add(name);
        layers.add(layer);
        return this;
    }

    /** Stand-in: draws every layer. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        for (Layer l : layers) l.render(graphics, delta);
    }
}
