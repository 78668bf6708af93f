// Stand-in for Forge: screen events; Init.Post follows a screen laying out its widgets.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class ScreenEvent {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        /** Adds a widget to the screen. */
        public void addListener(AbstractWidget widget) { getScreen().widgets().add(widget); }

        public static final class Post extends Init {
            public static final EventBus<Post> BUS = new EventBus<>();

            public Post(Screen screen) { super(screen); }
        }
    }
}
