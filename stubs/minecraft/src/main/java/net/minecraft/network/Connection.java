// Stand-in for Minecraft: a player's network connection. The stand-in has no network: what is sent to the
// client is printed, and the client counts as having the mod's channels once any payload came from it.
package net.minecraft.network;

import java.util.function.BiConsumer;

public class Connection {
    private final String who;
    private final BiConsumer<String, String> printer;
    private volatile boolean channels;

    /** {@code printer} gets (who, text) for each line the client receives. */
    public Connection(String who, BiConsumer<String, String> printer) {
        this.who = who;
        this.printer = printer;
    }

    /** Stand-in: a payload arrived from this client (it has a mod that speaks custom channels). */
    public void payloadReceived() { channels = true; }

    /** Stand-in: whether this client has sent any payload, so listens on custom channels. */
    public boolean remoteHasChannels() { return channels; }

    /** Stand-in: a custom payload goes to the client; printed as "NAME <- payload CHANNEL TEXT". */
    public void sendPayload(String channel, String text) {
        printer.accept(who, "payload " + channel + (text.isEmpty() ? "" : " " + text));
    }
}
