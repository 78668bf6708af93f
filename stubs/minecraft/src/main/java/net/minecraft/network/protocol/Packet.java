// Stand-in for Minecraft: something sent over a player's connection.
package net.minecraft.network.protocol;

public interface Packet<T> {}
