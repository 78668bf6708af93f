// Stand-in for NeoForge: screen events; Init.Post follows a screen laying out its widgets.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        /** Adds a widget to the screen. */
        public void addListener(AbstractWidget widget) { getScreen().widgets().add(widget); }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }
}
