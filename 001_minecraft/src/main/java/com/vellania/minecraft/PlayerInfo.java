/*
 * Holds one player's identity, edition, location and facing, as returned by
 * PlatformBridge.onlinePlayers.
 */
package com.vellania.minecraft;

/**
 * The uuid is kept as a String, while ModPresence keys players by UUID.
 */
public record PlayerInfo(
    String uuid, String name, String edition,
    String world, String dim, double x, double y, double z, double yaw, double pitch) {}
