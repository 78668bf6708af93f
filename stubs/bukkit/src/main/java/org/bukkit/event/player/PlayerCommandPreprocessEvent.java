// Stand-in for the Bukkit API: a player typed a command (the message starts with '/').
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class PlayerCommandPreprocessEvent extends CancellableEvent {
    private final Player player;
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }

    /**
     * No setMessage here; Bukkit lets listeners rewrite the command.
     */
    public String getMessage() { return message; }
}
