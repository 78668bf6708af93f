// Stand-in for Forge networking: a named channel whose payloads are raw bytes, handed to its listeners as events.
// The stand-in game shows payloads as text, so what is sent is read as the one UTF string the mods write.
package net.minecraftforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public final class EventNetworkChannel {
    private static final Map<String, List<EventNetworkChannel>> OPEN = new ConcurrentHashMap<>();

    private final Identifier name;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    private EventNetworkChannel(Identifier name) { this.name = name; }

    static EventNetworkChannel open(Identifier name) {
        EventNetworkChannel ch = new EventNetworkChannel(name);
        OPEN.computeIfAbsent(name.toString(), k -> new CopyOnWriteArrayList<>()).add(ch);
        return ch;
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) { listeners.add(listener); }

    /** Sends the buffer's bytes to the other side of the connection. */
    public void send(FriendlyByteBuf data, Connection to) {
        String text;
        try {
            // Only the leading UTF string is sent, and any bytes after it are merely counted;
            // Forge sends the buffer's bytes as they are.
            text = data.readUtf();
            if (data.isReadable()) text += " (+" + data.readableBytes() + " bytes)";
        } catch (RuntimeException e) {
            // A buffer that does not start with a readable UTF string arrives as nothing but its
            // byte count.
            text = data.readableBytes() + " bytes";
        }
        to.sendPayload(name.toString(), text);
    }

    /** Whether the other side has this channel (on the stand-in: has sent any payload). */
    public boolean isRemotePresent(Connection to) { return to.remoteHasChannels(); }

    /**
     * Stand-in only: a payload from a player reached the server; each listener of the channel gets its own copy.
     * Returns whether any listener marked it handled.
     */
    public static boolean receive(String channel, FriendlyByteBuf data, ServerPlayer sender, Executor gameThread) {
        return deliver(channel, data, sender, gameThread);
    }

    /** Stand-in only: a payload from the server reached the client. Returns whether any listener handled it. */
    public static boolean receiveOnClient(String channel, FriendlyByteBuf data, Executor gameThread) {
        return deliver(channel, data, null, gameThread);
    }

    private static boolean deliver(String channel, FriendlyByteBuf data, ServerPlayer sender, Executor gameThread) {
        boolean handled = false;
        for (EventNetworkChannel ch : OPEN.getOrDefault(channel, List.of())) {
            for (Consumer<CustomPayloadEvent> l : ch.listeners) {
                CustomPayloadEvent.Context ctx = new CustomPayloadEvent.Context(sender, gameThread);
                l.accept(new CustomPayloadEvent(new FriendlyByteBuf(data.copy()), ctx));
                handled |= ctx.handled();
            }
        }
        return handled;
    }

    /** Stand-in only: the launcher closes every channel before it loads mods, as a fresh game would start. */
    public static void closeAll() { OPEN.clear(); }
}
