// Stand-in for Minecraft: the server side of a player's connection while in game.
package net.minecraft.server.network;

import java.lang.reflect.RecordComponent;
import java.util.StringJoiner;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public Connection getConnection() { return connection; }

    /** Sends a packet; custom payloads are printed with their channel and their values as text. */
    public void send(Packet<?> packet) {
        // Any other packet is dropped without being sent, whereas Minecraft sends every packet
        // over the connection.
        if (packet instanceof ClientboundCustomPayloadPacket p) {
            connection.sendPayload(p.payload().type().id().toString(), text(p.payload()));
        }
    }

    /** Whether the client listens on this payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.remoteHasChannels(); }

    /**
     * Both overloads ignore the channel asked about and answer only whether the client has any
     * channels at all.
     */
    public boolean hasChannel(Identifier channel) { return connection.remoteHasChannels(); }

    // A record payload is shown as its values, space-separated; anything else by its toString.
    private static String text(CustomPacketPayload payload) {
        if (!payload.getClass().isRecord()) return String.valueOf(payload);
        StringJoiner j = new StringJoiner(" ");
        try {
            for (RecordComponent c : payload.getClass().getRecordComponents()) {
                c.getAccessor().setAccessible(true);
                j.add(String.valueOf(c.getAccessor().invoke(payload)));
            }
        } catch (ReflectiveOperationException e) {
            return String.valueOf(payload);
        }
        return j.toString();
    }
}
