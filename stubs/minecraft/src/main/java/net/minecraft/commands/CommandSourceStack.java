// Stand-in for Minecraft: who runs a command, from where, with which permissions.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final PermissionSet permissions;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    /**
     * Has no silent flag, result callback or permission level, unlike Minecraft's stack, so no
     * feedback is held back.
     */
    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
                              PermissionSet permissions, String textName, Component displayName,
                              MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissions = permissions;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public PermissionSet permissions() { return permissions; }

    public String getTextName() { return textName; }

    public Component getDisplayName() { return displayName; }

    public MinecraftServer getServer() { return server; }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return worldPosition; }

    public Vec2 getRotation() { return rotation; }

    public Entity getEntity() { return entity; }

    /** The player running the command, or null for the console and other sources. */
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * Can call the supplier twice, while Minecraft builds the message once and only when some
     * receiver takes it.
     */
    public void sendSuccess(Supplier<Component> message, boolean informAdmins) {
        if (source.acceptsSuccess()) source.sendSystemMessage(message.get());
        if (informAdmins && source.shouldInformAdmins()) server.informAdmins(this, message.get());
    }

    /** Feedback in red. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
