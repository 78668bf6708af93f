// Stand-in for NeoForge: sends a registered payload from the client to the server it is connected to.
package net.neoforged.neoforge.client.network;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;

public final class ClientPacketDistributor {
    private static volatile Map<String, Registration<?>> registrations = Map.of();

    private ClientPacketDistributor() {}

    /** Stand-in only: the payloads the mods registered, set by the client launcher. */
    public static void use(Map<String, Registration<?>> registered) { registrations = Map.copyOf(registered); }

    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        Registration<?> r = registrations.get(id);
        if (r == null || !r.toServer()) throw new IllegalStateException("Payload " + id + " is not registered to be sent to the server");
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) r.codec()).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        connection.sendPayload(payload.type().id(), data);
    }
}
