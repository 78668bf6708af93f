// Stand-in for Forge: the client joining and leaving a server.
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Unlike Forge, only the connection is carried, with no player or game mode.
 */
public abstract class ClientPlayerNetworkEvent {
    private final ClientPacketListener connection;

    protected ClientPlayerNetworkEvent(ClientPacketListener connection) { this.connection = connection; }

    public ClientPacketListener getConnection() { return connection; }

    public static final class LoggingIn extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingIn> BUS = new EventBus<>();

        public LoggingIn(ClientPacketListener connection) { super(connection); }
    }

    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public static final EventBus<LoggingOut> BUS = new EventBus<>();

        public LoggingOut(ClientPacketListener connection) { super(connection); }
    }
}
