/*
 * Defines the payload sent on the vellania:hello channel: one JSON string, with TYPE binding it to
 * ID and CODEC reading and writing it as a UTF-8 string capped at MAX_LENGTH.
 */
package com.vellania.minecraft.cam.client;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The vellania:hello payload: a JSON string of at most MAX_LENGTH characters.
 */
public record HelloPayload(String json) implements CustomPacketPayload {

	public static final Identifier ID =
			Identifier.fromNamespaceAndPath("vellania", "hello");
	public static final Type<HelloPayload> TYPE = new Type<>(ID);

	public static final int MAX_LENGTH = 256;

	/**
	 * The string codec is mapped onto the record through its constructor and accessor, so only the
	 * string itself is on the wire.
	 */
	public static final StreamCodec<ByteBuf, HelloPayload> CODEC =
			ByteBufCodecs.stringUtf8(MAX_LENGTH).map(HelloPayload::new, HelloPayload::json);

	@Override
	public Type<HelloPayload> type() {
		return TYPE;
	}
}
