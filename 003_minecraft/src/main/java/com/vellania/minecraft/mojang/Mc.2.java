package com.vellania.minecraft.mojang;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Mojang-mapped Minecraft access, gathered in one place so the rest of the code calls these
 * helpers instead of the game directly.
 */
public final class Mc {
    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private Mc() {
    }

    /** How custom payloads reach a player; a loader may install its own sender. */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sender =
            (p, payload) -> p.connection.send(new ClientboundCustomPayloadPacket(payload));

    /** Sends one payload to a player through {@link #sender}. */
    public static void send(ServerPlayer p, CustomPacketPayload payload) {
        // The sender field is read on every call, and it is volatile, so a sender installed from
        // another thread applies to the next send.
        sender.accept(p, payload);
    }

    /** The world a player stands in. */
    public static ServerLevel level(ServerPlayer p) {
        return p.serverLevel();
    }

    /** The player's account name. */
    public static String name(ServerPlayer p) {
        return name(p.getGameProfile());
    }

    public static String name(GameProfile g) {
        return g.getName();
    }

    /** The profile's {@code textures} properties. */
    public static Iterable<Property> textures(ServerPlayer p) {
        // This holds every property stored under the key textures, so it can have none or several.
        return p.getGameProfile().getProperties().get("textures");
    }

    /** The registry key's id, e.g. {@code minecraft:overworld}. */
    public static String id(ResourceKey<?> key) {
        return key.location().toString();
    }

    /** The world's time of day. */
    public static long dayTime(Level l) {
        return l.getDayTime();
    }

    public static int chunkX(ChunkPos ch) {
        return ch.x;
    }

    public static int chunkZ(ChunkPos ch) {
        return ch.z;
    }

    /** The block state's property → value entries, e.g. {@code {"facing":"north"}}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Map<String, String> stateValues(BlockState s) {
        // A LinkedHashMap keeps the entries in the order the block state yields them.
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> e : s.getValues()
                .entrySet())
            out.put(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String valueName(net.minecraft.world.level.block.state.properties.Property p, Comparable v) {
        // Raw types let the value go to the property's own typed getName, which the wildcard map
        // entry cannot express.
        return p.getName(v);
    }

    /** Whether an advancement is announced in chat. */
    public static boolean announces(DisplayInfo d) {
        return d.shouldAnnounceChat();
    }

    /** Whether a command source has owner-level permission (level 4). */
    public static boolean isOwner(CommandSourceStack src) {
        // Level 4 is the highest permission level.
        return src.hasPermission(4);
    }

    /** A permission-level-4 command source named {@code name} that reports to {@code out}. */
    public static CommandSourceStack ownerSource(MinecraftServer server, CommandSource out, String name) {
        // The source sits at the overworld origin with zero rotation, at level 4, and no entity is
        // behind it.
        return new CommandSourceStack(out, Vec3.ZERO, Vec2.ZERO, server.overworld(), 4, name, Component.literal(name),
                server, null);
    }

    /** The style with a clickable link to {@code url} and a hover text. */
    public static Style link(Style base, String url, Component hover) {
        return base.withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover));
    }

    /** Runs blocking work on the game's IO pool. */
    public static void io(Runnable r) {
        Util.ioPool().execute(r);
    }

    public static List<ItemStack> mainItems(ServerPlayer p) {
        // This returns the inventory's own list, so changes to it change the inventory.
        return p.getInventory().items;
    }

    public static void drop(ServerPlayer p, ItemStack s) {
        p.drop(s, false);
    }

    public static Item blackPane() {
        return Items.BLACK_STAINED_GLASS_PANE;
    }

    public static Item grayPane() {
        return Items.GRAY_STAINED_GLASS_PANE;
    }

    public static Item concrete(String color) {
        // Any color other than red or yellow, null included, gives lime concrete.
        return switch (color) {
            case "red" -> Items.RED_CONCRETE;
            case "yellow" -> Items.YELLOW_CONCRETE;
            default -> Items.LIME_CONCRETE;
        };
    }

    public static Item dye(String color) {
        // Any value other than lime, null included, gives gray dye.
        return "lime".equals(color) ? Items.LIME_DYE : Items.GRAY_DYE;
    }

    /** The lowest buildable y. */
    public static int minY(LevelHeightAccessor l) {
        return l.getMinBuildHeight();
    }

    /** The highest buildable y (the build height is one past the top). */
    public static int maxY(LevelHeightAccessor l) {
        // For example, a build height of 320 gives a top buildable y of 319.
        return l.getMaxBuildHeight() - 1;
    }

    /** The lowest section (16-block) y. */
    public static int minSectionY(LevelHeightAccessor l) {
        // This is a section index, not a block y. For example, a lowest y of -64 is section -4.
        return l.getMinSection();
    }
}
