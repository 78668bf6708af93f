// Stand-in for Minecraft: the toasts on screen; a new toast is printed with what it draws.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ToastManager {
    private final Minecraft minecraft;
    private final List<Toast> shown = new ArrayList<>();
    private final List<Long> since = new ArrayList<>();

    public ToastManager(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Every toast is visible at once here; Minecraft queues any toast beyond the free slots until
     * one frees up.
     */
    public void addToast(Toast toast) {
        shown.add(toast);
        since.add(System.currentTimeMillis());
        GuiGraphics g = new GuiGraphics(toast.width(), toast.height());
        toast.render(g, minecraft.font, 0);
        minecraft.print("[toast] " + String.join(" | ", texts(g)));
    }

    private static List<String> texts(GuiGraphics g) {
        List<String> out = new ArrayList<>();
        for (String d : g.drawn()) if (d.startsWith("text ")) out.add(d.substring(d.indexOf(": ") + 2));
        return out;
    }

    public double getNotificationDisplayTimeMultiplier() {
        return minecraft.options.notificationDisplayTime().get();
    }

    /** Stand-in: one frame; toasts that want to hide are dropped. */
    public void update() {
        long now = System.currentTimeMillis();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Toast t = shown.get(i);
            t.update(this, now - since.get(i));
            // A hiding toast is dropped in the same frame here; Minecraft first plays its
            // slide-out animation.
            if (t.getWantedVisibility() == Toast.Visibility.HIDE) {
                shown.remove(i);
                since.remove(i);
            }
        }
    }

    /** Stand-in: the toasts now on screen. */
    public List<Toast> shown() { return shown; }
}
