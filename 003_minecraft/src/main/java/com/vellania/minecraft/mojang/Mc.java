package com.vellania.minecraft.mojang;

import java.net.URI;

import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Thin wrappers around Minecraft accessors, kept in one place so call sites stay independent of
 * how each accessor is spelled.
 */
public final class Mc {

    private Mc() {}

    /**
     * How a payload reaches a client. Replaceable; call sites go through
     * {@code Mc.send(player, payload)}.
     */
    public static volatile java.util.function.BiConsumer<ServerPlayer, CustomPacketPayload> sender =
            (p, payload) -> p.connection.send(new ClientboundCustomPayloadPacket(payload));

    /**
     * The volatile sender is read once per call, so a replacement takes effect for later sends
     * without locking.
     */
    public static void send(ServerPlayer p, CustomPacketPayload payload) {
        sender.accept(p, payload);
    }

    /** The player's world. */
    public static ServerLevel level(ServerPlayer p) { return p.level(); }

    /** The player's username. */
    public static String name(ServerPlayer p) { return name(p.getGameProfile()); }

    /** The username of a profile. */
    public static String name(com.mojang.authlib.GameProfile g) { return g.name(); }

    /** The player's "textures" profile properties. */
    public static Iterable<com.mojang.authlib.properties.Property> textures(ServerPlayer p) {
        return p.getGameProfile().properties().get("textures");
    }

    /** A resource key's id as a "ns:path" string. */
    public static String id(net.minecraft.resources.ResourceKey<?> key) {
        return key.identifier().toString();
    }

    /** The level's clock time. */
    public static long dayTime(net.minecraft.world.level.Level l) {
        return l.getDefaultClockTime();
    }

    /** Chunk x/z of a chunk position. */
    public static int chunkX(net.minecraft.world.level.ChunkPos pos) { return pos.x(); }
    public static int chunkZ(net.minecraft.world.level.ChunkPos pos) { return pos.z(); }

    /**
     * A block state's property values as "property name → value name" strings, in the state's
     * own order.
     */
    public static java.util.Map<String, String> stateValues(net.minecraft.world.level.block.state.BlockState s) {
        // LinkedHashMap keeps the iteration order of getValues(). If two properties share a name,
        // the later value overwrites the earlier one in its original slot.
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        s.getValues().forEach(v -> out.put(v.property().getName(), v.valueName()));
        return out;
    }

    /** Whether this advancement display announces itself in chat. */
    public static boolean announces(DisplayInfo d) {
        return d.shouldAnnounceChat();
    }

    /** Whether the source has owner-level command permission. */
    public static boolean isOwner(CommandSourceStack src) {
        return src.permissions().hasPermission(Permissions.COMMANDS_OWNER);
    }

    /**
     * An owner-level command source at the overworld origin whose feedback goes to
     * {@code output}.
     */
    public static CommandSourceStack ownerSource(MinecraftServer server,
                                                 net.minecraft.commands.CommandSource output, String name) {
        // The source sits at 0,0,0 with zero rotation in the overworld, so relative coordinates in
        // commands run through it resolve from the origin.
        return new CommandSourceStack(output, Vec3.ZERO, Vec2.ZERO, server.overworld(),
                LevelBasedPermissionSet.OWNER, name, Component.literal(name), server, null);
    }

    /**
     * Turn a {@link Style} into a clickable link (open {@code url} on click) with a
     * {@code hover} tooltip.
     */
    public static Style link(Style base, String url, Component hover) {
        // URI.create throws IllegalArgumentException on a malformed url, so callers must pass a
        // well-formed address.
        return base
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(url)))
                .withHoverEvent(new HoverEvent.ShowText(hover));
    }

    /** Run blocking work off the server tick thread, on vanilla's IO pool. */
    public static void io(Runnable r) {
        // Runs asynchronously, and the caller never sees exceptions thrown by r. World state
        // belongs to the server thread, so r should not touch it.
        Util.ioPool().execute(r);
    }

    /** The player's non-equipment inventory stacks. */
    public static java.util.List<net.minecraft.world.item.ItemStack> mainItems(ServerPlayer p) {
        return p.getInventory().getNonEquipmentItems();
    }

    /** Drop one stack from the player. */
    public static void drop(ServerPlayer p, net.minecraft.world.item.ItemStack stack) {
        p.drop(stack, false);
    }

    /** Decoration items; concrete and dye colors fall back to lime and gray. */
    public static Item blackPane() { return Items.BLACK_STAINED_GLASS_PANE; }
    public static Item grayPane() { return Items.GRAY_STAINED_GLASS_PANE; }
    /**
     * Any color other than red or yellow gives lime. A null color throws NullPointerException from
     * the string switch.
     */
    public static Item concrete(String color) {
        return switch (color) {
            case "red" -> Items.RED_CONCRETE;
            case "yellow" -> Items.YELLOW_CONCRETE;
            default -> Items.LIME_CONCRETE;
        };
    }
    /**
     * Only "lime" maps to lime dye. Anything else gives gray, including null, because equals is
     * called on the literal.
     */
    public static Item dye(String color) {
        return "lime".equals(color) ? Items.LIME_DYE : Items.GRAY_DYE;
    }

    /** Build-height bounds of a level. */
    public static int minY(net.minecraft.world.level.LevelHeightAccessor l) { return l.getMinY(); }
    public static int maxY(net.minecraft.world.level.LevelHeightAccessor l) { return l.getMaxY(); }
    public static int minSectionY(net.minecraft.world.level.LevelHeightAccessor l) { return l.getMinSectionY(); }
}
