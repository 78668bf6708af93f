// Stand-in for Minecraft: ready-made codecs for plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /** A length-prefixed UTF-8 string of at most {@code maxLength} characters. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(ByteBuf buffer) { return FriendlyByteBuf.readUtf(buffer, maxLength); }
            @Override public void encode(ByteBuf buffer, String value) { FriendlyByteBuf.writeUtf(buffer, value, maxLength); }
        };
    }
}
