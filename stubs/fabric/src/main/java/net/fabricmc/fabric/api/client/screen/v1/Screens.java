// Stand-in for Fabric API: a screen's widgets, open to mods.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's own list: a widget added here is drawn and can be pressed. */
    public static List<AbstractWidget> getButtons(Screen screen) { return screen.widgets(); }
}
