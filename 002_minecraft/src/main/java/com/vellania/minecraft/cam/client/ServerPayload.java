package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * "Connected to VellaNia" notice: a JSON string carrying the VellaNia guild id. The name + logo are looked up
 * separately.
 */
public record ServerPayload(String json) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("vellania", "server");
    public static final CustomPacketPayload.Type<ServerPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final int MAX_LENGTH = 128; // cap a misbehaving server.
    /**
     * Decoding fails on a string longer than MAX_LENGTH. ForgeEvents reads this channel with the
     * same cap.
     */
    public static final StreamCodec<ByteBuf, ServerPayload> CODEC =
            ByteBufCodecs.stringUtf8(MAX_LENGTH).map(ServerPayload::new, ServerPayload::json);

    @Override
    public CustomPacketPayload.Type<ServerPayload> type() {
        return TYPE;
    }
}
