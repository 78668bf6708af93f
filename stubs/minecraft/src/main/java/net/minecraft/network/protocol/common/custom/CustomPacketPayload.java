// Stand-in for Minecraft: a mod's own payload sent on a named channel.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel a payload travels on. */
    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
