/*
 * Carries chat between the game and the bridge in both directions. A listener sends each chat line
 * that reached every online player to the Reporter, and show broadcasts an incoming line to all
 * players and the console. paperApi probes at runtime for Paper's chat event and Adventure, and
 * each entry point uses that answer to choose between the Modern (component) path and the Legacy
 * (String) path. The nested listeners share nothing but the Reporter they were given.
 */
package com.vellania.minecraft.paper;

import com.vellania.minecraft.ChatBridge;
import com.vellania.minecraft.Reporter;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat in both directions, through Paper's Adventure components when the server has them and
 * through legacy {@code String} chat otherwise.
 */
final class PaperChat {
    private PaperChat() {
    }

    /** Whether Paper's {@code AsyncChatEvent} and Adventure's {@code Component} are present. */
    static boolean paperApi() {
        try {
            // Both classes must load: a missing one throws ClassNotFoundException and a present
            // but unusable one throws a LinkageError, and either gives false.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            Class.forName("net.kyori.adventure.text.Component");
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /** Registers the chat listener that fits this server's API. */
    static void listen(JavaPlugin plugin, Reporter reporter) {
        // Only the chosen class is constructed, so the Modern listener, whose handler takes
        // AsyncChatEvent, is created only after the probe found that class.
        final Listener listener = paperApi() ? new Modern(reporter) : new Legacy(reporter);
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * Shows an incoming line to every online player and the console, on the server thread,
     * as a component on a modern server and as a String otherwise.
     */
    static void show(JavaPlugin plugin, ChatBridge.Incoming incoming) {
        // A disabled plugin cannot schedule tasks, so the line is dropped rather than letting
        // runTask fail.
        if (!plugin.isEnabled()) return;
        // The probe runs once on the calling thread, and the task only reads the result.
        final boolean modern = paperApi();
        // Sending to players happens inside a server-thread task, because show may be called from
        // another thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (modern) {
                Modern.show(plugin, incoming);
            } else {
                Legacy.show(plugin, incoming);
            }
        });
    }

    /**
     * Whether a chat event addressed everyone online.
     *
     * @param viewers the event's viewers or recipients; null counts as everyone
     */
    static boolean toEveryone(Collection<?> viewers, Player sender) {
        if (viewers == null) return true;
        // Every online player must be among the viewers, and extra viewers such as the console do
        // not matter. For example, with three players online and only two of them in the viewers,
        // this returns false and the line is not forwarded.
        for (Player p : sender.getServer().getOnlinePlayers()) {
            if (!viewers.contains(p)) return false;
        }
        return true;
    }

    /** Sends a gold text followed by an aqua URL, clickable when asked and supported. */
    static void link(Player p, String text, String url, boolean clickable) {
        if (paperApi()) {
            Modern.link(p, text, url, clickable);
        } else {
            p.sendMessage(ChatColor.GOLD + text + ChatColor.AQUA + url);
        }
    }

    static final class Modern implements Listener {
        private final Reporter reporter;

        Modern(Reporter reporter) {
            this.reporter = reporter;
        }

        /**
         * MONITOR priority with ignoreCancelled means the handler sees the final state after other
         * listeners and skips cancelled messages.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncChatEvent e) {
            final Player p = e.getPlayer();
            if (!toEveryone(e.viewers(), p)) return;
            // Serializing to plain text drops colors and click events, so only the words are
            // reported.
            final String text = PlainTextComponentSerializer.plainText().serialize(e.message());
            reporter.chat(p.getUniqueId().toString(), p.getName(), text);
        }

        static void link(Player p, String text, String url, boolean clickable) {
            var u = Component.text(url, NamedTextColor.AQUA);
            // The underline marks the clickable form, so the plain form stays aqua with no
            // underline.
            if (clickable) u = u.clickEvent(ClickEvent.openUrl(url)).decorate(TextDecoration.UNDERLINED);
            p.sendMessage(Component.text(text, NamedTextColor.GOLD).append(u));
        }

        static void show(JavaPlugin plugin, ChatBridge.Incoming incoming) {
            var line = Component.text("[VellaNia] ", TextColor.color(0xFF7F00))
                    .append(Component.text(incoming.author(), NamedTextColor.YELLOW))
                    .append(Component.text(": " + incoming.text(), NamedTextColor.WHITE));
            for (var p : plugin.getServer().getOnlinePlayers()) p.sendMessage(line);
            // The console gets the uncolored line from ChatBridge.consoleLine, wrapped as a plain
            // component.
            plugin.getServer().getConsoleSender()
                    .sendMessage(Component.text(ChatBridge.consoleLine(incoming.author(), incoming.text())));
        }
    }

    static final class Legacy implements Listener {
        private final Reporter reporter;

        Legacy(Reporter reporter) {
            this.reporter = reporter;
        }

        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        public void onChat(AsyncPlayerChatEvent e) {
            final Player p = e.getPlayer();
            // The recipients set plays the same role here that viewers play in the Modern handler.
            if (!toEveryone(e.getRecipients(), p)) return;
            reporter.chat(p.getUniqueId().toString(), p.getName(), e.getMessage());
        }

        static void show(JavaPlugin plugin, ChatBridge.Incoming incoming) {
            final String line = ChatColor.GOLD + "[VellaNia] " + ChatColor.YELLOW + incoming.author()
                    + ChatColor.WHITE + ": " + incoming.text();
            for (var p : plugin.getServer().getOnlinePlayers()) p.sendMessage(line);
            plugin.getServer().getConsoleSender()
                    .sendMessage(ChatBridge.consoleLine(incoming.author(), incoming.text()));
        }
    }
}
