// Stand-in for Forge: posted as the server begins to stop.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.bus.EventBus;

public final class ServerStoppingEvent {
    public static final EventBus<ServerStoppingEvent> BUS = new EventBus<>();
}
