// Stand-in for Minecraft: something a command source may be allowed to do, by level.
package net.minecraft.server.permissions;

public record Permission(String id, PermissionLevel level) {}
