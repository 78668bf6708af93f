// Stand-in for Minecraft: command permission levels, lowest first.
package net.minecraft.server.permissions;

public enum PermissionLevel { ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS }
