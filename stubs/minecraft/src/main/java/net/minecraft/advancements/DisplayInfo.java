// Stand-in for Minecraft: how an advancement shows (title, and whether completing it is told in chat).
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public final class DisplayInfo {
    private final Component title;
    private final boolean announceChat;

    public DisplayInfo(Component title, boolean announceChat) {
        this.title = title;
        this.announceChat = announceChat;
    }

    public Component getTitle() { return title; }

    public boolean shouldAnnounceChat() { return announceChat; }
}
