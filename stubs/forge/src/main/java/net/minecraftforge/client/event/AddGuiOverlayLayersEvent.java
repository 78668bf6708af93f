// Stand-in for Forge: posted on a mod's bus group once, so the mod adds its HUD layers.
package net.minecraftforge.client.event;

import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class AddGuiOverlayLayersEvent {
    private final ForgeLayeredDraw layeredDraw;

    public AddGuiOverlayLayersEvent(ForgeLayeredDraw layeredDraw) { this.layeredDraw = layeredDraw; }

    public static EventBus<AddGuiOverlayLayersEvent> getBus(BusGroup group) {
        return group.bus(AddGuiOverlayLayersEvent.class);
    }

    public ForgeLayeredDraw getLayeredDraw() { return layeredDraw; }
}
