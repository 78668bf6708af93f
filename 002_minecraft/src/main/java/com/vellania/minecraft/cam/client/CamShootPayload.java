package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks for a view to be shot, by name. Only the view name is carried.
 */
public record CamShootPayload(String view) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("vellania", "cam_shoot");
    public static final Type<CamShootPayload> TYPE = new Type<>(ID);

    // Longest view name the codec accepts.
    public static final int MAX_LENGTH = 64;

    /**
     * A name longer than MAX_LENGTH is rejected by the codec on either end, not shortened.
     */
    public static final StreamCodec<ByteBuf, CamShootPayload> CODEC =
            ByteBufCodecs.stringUtf8(MAX_LENGTH).map(CamShootPayload::new, CamShootPayload::view);

    @Override
    public Type<CamShootPayload> type() {
        return TYPE;
    }
}
