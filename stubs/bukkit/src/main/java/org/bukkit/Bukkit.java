// Stand-in for the Bukkit API: static access to the one running server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Replaced by each setServer call, unlike Bukkit, whose setServer throws
     * UnsupportedOperationException once a server is set.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** The stand-in allows a new server to replace the old one (tests start several). */
    public static void setServer(Server s) { server = s; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static Player getPlayer(UUID id) { return server.getPlayer(id); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static Logger getLogger() { return server.getLogger(); }

    public static String getName() { return server.getName(); }

    public static String getVersion() { return server.getVersion(); }

    public static String getBukkitVersion() { return server.getBukkitVersion(); }

    public static int getMaxPlayers() { return server.getMaxPlayers(); }

    public static int getPort() { return server.getPort(); }

    public static String getIp() { return server.getIp(); }

    public static List<World> getWorlds() { return server.getWorlds(); }

    public static File getWorldContainer() { return server.getWorldContainer(); }

    public static double[] getTPS() { return server.getTPS(); }

    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }

    public static Inventory createInventory(InventoryHolder holder, int size) { return server.createInventory(holder, size); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }

    public static CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return server.createCommandSender(feedback);
    }
}
