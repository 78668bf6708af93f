package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The VellaNia voice-channel notice as a JSON string. The cap is generous so a notice whose channel name runs
 * long is never dropped.
 */
public record VoicePayload(String json) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("vellania", "voice");
    public static final CustomPacketPayload.Type<VoicePayload> TYPE = new CustomPacketPayload.Type<>(ID);
    /**
     * 32767 is the Minecraft buffer's default string-length limit.
     */
    public static final int MAX_LENGTH = 32767; // cap a misbehaving server.
    /**
     * Decoding fails on a longer string. ForgeEvents reads this channel with the same cap.
     */
    public static final StreamCodec<ByteBuf, VoicePayload> CODEC =
            ByteBufCodecs.stringUtf8(MAX_LENGTH).map(VoicePayload::new, VoicePayload::json);

    @Override
    public CustomPacketPayload.Type<VoicePayload> type() {
        return TYPE;
    }
}
