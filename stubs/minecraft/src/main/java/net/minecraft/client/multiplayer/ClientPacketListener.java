// Stand-in for Minecraft: the client's side of the play connection; what goes to the server is printed.
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerData serverData;
    private final ClientLevel level;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, ServerData serverData, ClientLevel level) {
        this.minecraft = minecraft;
        this.serverData = serverData;
        this.level = level;
        this.connection = new Connection("server", (who, text) -> minecraft.print(who + " <- " + text));
        // The stand-in server takes every channel the client's mods open, so they count as there from the start.
        connection.payloadReceived();
    }

    /** The network connection under this listener; payloads sent on it are printed like sendPayload's. */
    public Connection getConnection() { return connection; }

    /** Whether the server listens on a payload's channel (on the stand-in, as long as it is connected). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.remoteHasChannels(); }

    public ServerData getServerData() { return serverData; }

    public ClientLevel getLevel() { return level; }

    /** A command typed in chat, without the slash. */
    public void sendCommand(String command) { minecraft.print("server <- command " + command); }

    /** Stand-in: a payload on a channel; its text is shown when it holds a string. */
    public void sendPayload(Identifier channel, byte[] data) {
        String text = "";
        if (data.length > 0) {
            try {
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
                text = buf.readUtf();
                if (buf.isReadable()) text = data.length + " bytes";
            } catch (RuntimeException e) {
                text = data.length + " bytes";
            }
        }
        minecraft.print("server <- payload " + channel + " " + text);
    }
}
