// Stand-in for Fabric API: the client's payload receivers and sending. The stand-in server takes every
// client-to-server payload type a mod registered.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }

    /** False when a receiver was already there. The type must be registered first. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.playS2C().codec(type.id().toString()) == null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for server to client");
        }
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        // Fabric checks the channels the server announced it receives; here a local
        // client-to-server registration and a live connection suffice.
        return Minecraft.getInstance().getConnection() != null
                && PayloadTypeRegistry.playC2S().codec(type.id().toString()) != null;
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        String channel = payload.type().id().toString();
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null || mc.getConnection() == null) throw new IllegalStateException("Cannot send " + channel + " now");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        codec.encode(buf, payload);
        mc.getConnection().sendPayload(payload.type().id(), ByteBufUtil.getBytes(buf));
    }

    /** Stand-in: a payload from the server, decoded and handed to its receiver on the client thread. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Minecraft mc, Identifier channel, FriendlyByteBuf data) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel.toString());
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.playS2C().codec(channel.toString());
        if (handler == null || codec == null) return false;
        CustomPacketPayload payload = codec.decode(new RegistryFriendlyByteBuf(data, RegistryAccess.BUILT_IN));
        // Runs the handler directly on the calling thread, whereas Fabric hands it to the client
        // thread itself.
        handler.receive(payload, new Context() {
            public Minecraft client() { return mc; }
            public LocalPlayer player() { return mc.player; }
            public PacketSender responseSender() { return ClientPlayNetworking::send; }
        });
        return true;
    }
}
