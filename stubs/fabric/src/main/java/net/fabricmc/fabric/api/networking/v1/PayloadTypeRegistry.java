// Stand-in for Fabric API: the payload types a mod may send or receive, each with its codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistry<>();

    /** Channel id to codec. */
    private final Map<String, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND_PLAY; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND_PLAY; }

    /** The same registry as {@link #serverboundPlay()}, by its older name. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() { return SERVERBOUND_PLAY; }

    /** The same registry as {@link #clientboundPlay()}, by its older name. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() { return CLIENTBOUND_PLAY; }

    /**
     * Returns nothing here; Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id().toString(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is already registered");
        }
    }

    /** The codec of a channel, or null when no mod registered it. */
    public StreamCodec<? super B, ? extends CustomPacketPayload> codec(String channel) {
        return codecs.get(channel);
    }
}
