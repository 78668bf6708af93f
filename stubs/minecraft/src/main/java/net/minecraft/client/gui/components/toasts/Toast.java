// Stand-in for Minecraft: a notification drawn in the top right corner for a while.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface Toast {
    enum Visibility { SHOW, HIDE }

    Visibility getWantedVisibility();

    void update(ToastManager manager, long fullyVisibleForMs);

    void render(GuiGraphics graphics, Font font, long fullyVisibleForMs);

    default int width() { return 160; }

    default int height() { return 32; }
}
