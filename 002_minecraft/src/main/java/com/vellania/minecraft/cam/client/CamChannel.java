package com.vellania.minecraft.cam.client;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The VellaNia Cam channel, {@code vellania:cam}.
 *
 * <p>A payload with no fields: receiving one is the signal.
 */
public record CamChannel() implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("vellania", "cam");
    public static final Type<CamChannel> TYPE = new Type<>(ID);

    public static final CamChannel INSTANCE = new CamChannel();

    /**
     * Unit codec: writes no bytes and always decodes to INSTANCE, so every received payload is the
     * same object.
     */
    public static final StreamCodec<FriendlyByteBuf, CamChannel> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<CamChannel> type() {
        return TYPE;
    }
}
