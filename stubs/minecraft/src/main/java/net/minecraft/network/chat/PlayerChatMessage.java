// Stand-in for Minecraft: a chat line as a player sent it.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {}
