// Stand-in for Forge networking: names a channel and builds it.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    /** Players whose game lacks the channel may still connect; on this stand-in every player may. */
    public ChannelBuilder optional() { return this; }

    public EventNetworkChannel eventNetworkChannel() { return EventNetworkChannel.open(name); }
}
