// Stand-in for the Bukkit API: the server console as a command sender.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/**
 * A class here, unlike Bukkit, where ConsoleCommandSender is an interface.
 */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print("console <- " + Server.plain(message)); }

    @Override public void sendMessage(Component message) { server.print("console <- " + Server.plain(message)); }

    @Override public String getName() { return "CONSOLE"; }

    @Override public boolean isOp() { return true; }

    @Override public Server getServer() { return server; }
}
