// Stand-in for the Bukkit API: the plugin channels in use and the listeners of incoming ones.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, List<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    /**
     * The plugin is ignored and the name goes unchecked; Bukkit validates channel names and keeps
     * them per plugin, whereas here every plugin sees a channel any plugin registered.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) { return outgoing.contains(channel); }

    /** Stand-in only: every channel registered either way. */
    public Set<String> channels() {
        Set<String> all = new java.util.TreeSet<>(outgoing);
        all.addAll(incoming.keySet());
        return all;
    }

    /** Stand-in only: a message from a client, handed to the listeners of its channel. */
    public void deliver(Player from, String channel, byte[] message) {
        for (PluginMessageListener l : incoming.getOrDefault(channel, List.of())) {
            l.onPluginMessageReceived(channel, from, message);
        }
    }

    /** Stand-in only: drops every registration (the plugin was disabled). */
    public void unregisterAll() {
        outgoing.clear();
        incoming.clear();
    }
}
