/*
 * Defines the payload sent on the vellania:link channel: one JSON string, with TYPE binding it to
 * ID and CODEC reading and writing it as a UTF-8 string capped at MAX_LENGTH.
 */
package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The vellania:link payload: a JSON string of at most MAX_LENGTH characters.
 */
public record LinkPayload(String json) implements CustomPacketPayload {

	public static final Identifier ID =
			Identifier.fromNamespaceAndPath("vellania", "link");
	public static final Type<LinkPayload> TYPE = new Type<>(ID);

	public static final int MAX_LENGTH = 512;

	/**
	 * The string codec is mapped onto the record through its constructor and accessor, so only the
	 * string itself is on the wire.
	 */
	public static final StreamCodec<ByteBuf, LinkPayload> CODEC =
			ByteBufCodecs.stringUtf8(MAX_LENGTH).map(LinkPayload::new, LinkPayload::json);

	@Override
	public Type<LinkPayload> type() {
		return TYPE;
	}
}
