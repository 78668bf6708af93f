// Stand-in for the Bukkit API: whoever runs a command and is told its replies.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(Component message);

    String getName();

    boolean isOp();

    Server getServer();

    /** Ops have every permission; others those that default to everyone. */
    default boolean hasPermission(String permission) {
        // Ops pass every check here; in Bukkit a permission that defaults to false is withheld
        // even from ops.
        return isOp() || !getServer().opOnly(permission);
    }
}
