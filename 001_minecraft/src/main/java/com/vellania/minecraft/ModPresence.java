package com.vellania.minecraft;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player knowledge of the companion client mod, learned from the hello the
 * client sends. A hello overwrites the known version; a hello carrying
 * {@code ask} marks the player until the next {@link #facts} call consumes it.
 */
public final class ModPresence {

    /** What is currently known about a player's mod (unknown = false / empty version). */
    public record Facts(boolean hasMod, String version, boolean link, boolean ask) {}

    /**
     * Concurrent maps, so hello, forget and facts can run on different threads.
     */
    private final Map<UUID, String> versions = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> asks = new ConcurrentHashMap<>();

    /** Record a client's hello. */
    public void hello(UUID player, ClientHello h) {
        if (player == null || h == null) return;
        versions.put(player, h.version());
        // A hello without ask leaves an earlier pending ask in place.
        if (h.ask()) {
            asks.put(player, Boolean.TRUE);
        }
    }

    /** Forget a player (on disconnect). */
    public void forget(UUID player) {
        versions.remove(player);
        asks.remove(player);
    }

    /**
     * Snapshot a player's mod presence. A cam listener alone counts as the mod
     * being there, with an unknown version (empty string). {@code ask} is
     * one-shot: the facts carry it and the stored flag is consumed.
     */
    public Facts facts(UUID player, boolean listensOnCam, boolean listensOnLink) {
        var version = versions.get(player);
        var has = listensOnCam || version != null;
        // The ask is consumed only when the mod counts as present; otherwise it stays stored for a
        // later call.
        var ask = has && asks.remove(player) != null;
        var link = has && listensOnLink;
        // With only a cam listener and no hello, the version is the empty string.
        return new Facts(has, has && version != null ? version : "", link, ask);
    }
}
