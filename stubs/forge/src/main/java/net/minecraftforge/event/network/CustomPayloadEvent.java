// Stand-in for Forge networking: a payload that arrived on a channel, with who sent it.
package net.minecraftforge.event.network;

import java.util.concurrent.Executor;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() { return payload; }

    public Context getSource() { return source; }

    /** Where a payload came from; work for the game thread goes through it. */
    public static final class Context {
        private final ServerPlayer sender;
        private final Executor gameThread;
        private boolean handled;

        public Context(ServerPlayer sender, Executor gameThread) {
            this.sender = sender;
            this.gameThread = gameThread;
        }

        /** The player who sent it; null for payloads a client received. */
        public ServerPlayer getSender() { return sender; }

        public void enqueueWork(Runnable work) { gameThread.execute(work); }

        public void setPacketHandled(boolean handled) { this.handled = handled; }

        /** Stand-in only: whether a listener marked the payload handled. */
        public boolean handled() { return handled; }
    }
}
