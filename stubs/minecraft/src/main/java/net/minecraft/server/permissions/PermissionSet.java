// Stand-in for Minecraft: what a command source is allowed.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
