// Stand-in for Minecraft: how a chat line is decorated; Bound names who sent it.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    public record Bound(Component name) {}
}
