// Stand-in for Minecraft: everything up to one permission level is allowed.
package net.minecraft.server.permissions;

public enum LevelBasedPermissionSet implements PermissionSet {
    ALL(PermissionLevel.ALL), MODERATOR(PermissionLevel.MODERATORS), GAMEMASTER(PermissionLevel.GAMEMASTERS),
    ADMIN(PermissionLevel.ADMINS), OWNER(PermissionLevel.OWNERS);

    private final PermissionLevel level;

    LevelBasedPermissionSet(PermissionLevel level) { this.level = level; }

    public PermissionLevel level() { return level; }

    @Override
    public boolean hasPermission(Permission p) { return level.compareTo(p.level()) >= 0; }
}
