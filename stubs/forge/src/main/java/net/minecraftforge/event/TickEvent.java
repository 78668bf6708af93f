// Stand-in for Forge: tick events; the server's and the client's end-of-tick ones.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.bus.EventBus;

public abstract class TickEvent {
    public abstract static class ServerTickEvent extends TickEvent {
        /** Posted at the end of every server tick. */
        public static final class Post extends ServerTickEvent {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }

    public abstract static class ClientTickEvent extends TickEvent {
        /** Posted at the end of every client tick. */
        public static final class Post extends ClientTickEvent {
            public static final EventBus<Post> BUS = new EventBus<>();
        }
    }
}
