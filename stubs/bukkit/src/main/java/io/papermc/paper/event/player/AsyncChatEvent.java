// Stand-in for the Paper API: chat as an Adventure component, off the main thread.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncChatEvent extends CancellableEvent {
    private final Player player;
    private final Set<CommandSender> viewers;
    private final Component message;

    /**
     * Paper's constructor also takes the async flag, a renderer, and the original and signed
     * messages.
     */
    public AsyncChatEvent(Player player, Set<CommandSender> viewers, Component message) {
        this.player = player;
        this.viewers = viewers;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    /** Everyone who will see the line: the online players and the console. */
    public Set<CommandSender> viewers() { return viewers; }

    public Component message() { return message; }
}
