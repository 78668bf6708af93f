// Stand-in for the Bukkit API: chat as a String, off the main thread.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncPlayerChatEvent extends CancellableEvent {
    private final Player player;
    private final String message;
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(Player player, String message, Set<Player> recipients) {
        this.player = player;
        this.message = message;
        this.recipients = recipients;
    }

    public Player getPlayer() { return player; }

    /**
     * No setMessage or setFormat here; Bukkit lets listeners rewrite both.
     */
    public String getMessage() { return message; }

    public Set<Player> getRecipients() { return recipients; }
}
