// Stand-in for the Bukkit API: the console ran a command (no slash).
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.CancellableEvent;

public class ServerCommandEvent extends CancellableEvent {
    private final CommandSender sender;
    private final String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }

    /**
     * No setCommand here; Bukkit lets listeners rewrite the command.
     */
    public String getCommand() { return command; }
}
