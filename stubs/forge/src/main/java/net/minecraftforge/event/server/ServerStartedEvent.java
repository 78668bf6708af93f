// Stand-in for Forge: posted once the server has started.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Forge's extends ServerLifecycleEvent; this one extends nothing.
 */
public final class ServerStartedEvent {
    public static final EventBus<ServerStartedEvent> BUS = new EventBus<>();

    private final MinecraftServer server;

    public ServerStartedEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
