package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The voice range chosen on the client, sent to the server as a short string value.
 */
public record VoiceRangePayload(String text) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("vellania", "voice_range");
    public static final CustomPacketPayload.Type<VoiceRangePayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * ForgeEvents writes with this cap, so a longer range string fails at write time instead of
     * being sent.
     */
    public static final int MAX_LENGTH = 16; // tiny; cap a misbehaving sender.
    public static final StreamCodec<ByteBuf, VoiceRangePayload> CODEC =
            ByteBufCodecs.stringUtf8(MAX_LENGTH).map(VoiceRangePayload::new, VoiceRangePayload::text);

    @Override
    public CustomPacketPayload.Type<VoiceRangePayload> type() {
        return TYPE;
    }
}
