// Stand-in for NeoForge: registers a mod's payload types, their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    /** One registered payload type; toServer tells its direction. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toServer) {}

    private final Map<String, Registration<?>> registry;

    public PayloadRegistrar(Map<String, Registration<?>> registry) { this.registry = registry; }

    /** Clients without these channels may still connect; the stand-in server never refuses one. */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true));
    }

    private PayloadRegistrar add(Registration<?> r) {
        String id = r.type().id().toString();
        if (registry.putIfAbsent(id, r) != null)
            throw new IllegalStateException("Payload " + id + " is registered twice");
        return this;
    }
}
