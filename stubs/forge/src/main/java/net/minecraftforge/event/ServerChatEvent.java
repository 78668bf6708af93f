// Stand-in for Forge: a player's chat line, posted before it is broadcast; cancelling it stops the broadcast.
package net.minecraftforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

public final class ServerChatEvent {
    public static final CancellableEventBus<ServerChatEvent> BUS = new CancellableEventBus<>();

    private final ServerPlayer player;
    private final String rawText;

    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    public ServerPlayer getPlayer() { return player; }

    public String getRawText() { return rawText; }
}
