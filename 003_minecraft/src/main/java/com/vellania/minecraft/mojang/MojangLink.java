package com.vellania.minecraft.mojang;

import com.vellania.minecraft.ClientHello;
import com.vellania.minecraft.LinkOffer;
import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.ModPresence;
import com.vellania.minecraft.PlayerInfo;
import com.vellania.minecraft.ServerNotice;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The custom-payload side of VellaNia for Java players: takes the mod
 * client's Hello, tells mod clients about this server's guild, and
 * delivers link offers to players whose client listens for them.
 *
 * <p>Every send is gated on {@code listens.test(player, TYPE)}, and
 * Bedrock players are always skipped.</p>
 */
public final class MojangLink {
    /** Handshake sent by the mod client. */
    public record Hello(String json) implements CustomPacketPayload {
        /**
         * The mod client must send Hello on this channel id. The codec limits the JSON to 256
         * characters.
         */
        public static final CustomPacketPayload.Type<Hello> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse("vellania:hello"));
        public static final StreamCodec<ByteBuf, Hello> CODEC =
                ByteBufCodecs.stringUtf8(256).map(Hello::new, Hello::json);

        @Override
        public CustomPacketPayload.Type<Hello> type() {
            return TYPE;
        }
    }

    /** Tells a mod client which guild this server belongs to. */
    public record ServerInfo(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ServerInfo> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse("vellania:server"));
        /**
         * ServerNotice.payload output has to fit in 128 characters.
         */
        public static final StreamCodec<ByteBuf, ServerInfo> CODEC =
                ByteBufCodecs.stringUtf8(128).map(ServerInfo::new, ServerInfo::json);

        @Override
        public CustomPacketPayload.Type<ServerInfo> type() {
            return TYPE;
        }
    }

    /** A link offer for one player. */
    public record Link(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Link> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse("vellania:link"));
        /**
         * A LinkOffer payload has to fit in 512 characters.
         */
        public static final StreamCodec<ByteBuf, Link> CODEC =
                ByteBufCodecs.stringUtf8(512).map(Link::new, Link::json);

        @Override
        public CustomPacketPayload.Type<Link> type() {
            return TYPE;
        }
    }

    private final MinecraftServer server;
    private final ModPresence mods = new ModPresence();
    private final ServerNotice notice = new ServerNotice();
    /**
     * Decides per player and payload type whether that client listens. Nothing is sent without it.
     */
    private final BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens;
    private final String serverName;
    /**
     * Both fields are volatile because onGuild, onHello and close can run off the server thread,
     * while the queued tasks read them on it.
     */
    private volatile String guild; // null until a guild is known
    private volatile boolean closed;

    public MojangLink(final MinecraftServer server,
                      final BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens,
                      final String serverName) {
        this.server = server;
        this.listens = listens;
        this.serverName = serverName;
    }

    /** A Java client sent its Hello: remember the mod. */
    public void onHello(final ServerPlayer p, final Hello h) {
        if (p == null || h == null || "bedrock".equals(MojangBridge.edition(p))) {
            return;
        }
        mods.hello(p.getUUID(), ClientHello.parse(h.json()));
        // Sending is moved onto the server thread. closed is checked again there because close may
        // run before the task does.
        server.execute(() -> {
            if (!closed) {
                tellServer(p);
            }
        });
    }

    /** Stores the guild and tells every online mod client about it. */
    public void onGuild(final String g) {
        // The guild is stored even after close, so a later facts() call still sends the current
        // guild.
        guild = g;
        if (closed) {
            return;
        }
        server.execute(() -> {
            if (closed) {
                return;
            }
            for (final ServerPlayer p : server.getPlayerList().getPlayers()) {
                tellServer(p);
            }
        });
    }

    /** Sends the server info once per player and guild, if the client listens. */
    private void tellServer(final ServerPlayer p) {
        // The volatile field is read once, so the null check and the send use the same guild.
        final String g = guild;
        if (g == null || p == null || p.hasDisconnected()
                || "bedrock".equals(MojangBridge.edition(p))
                || !listens.test(p, ServerInfo.TYPE)) {
            return;
        }
        // claim lets the send through only once per player and guild, so repeated facts() calls do
        // not resend.
        if (notice.claim(p.getUUID(), g)) {
            Mc.send(p, new ServerInfo(ServerNotice.payload(g)));
        }
    }

    /**
     * Clears mod and notice state, so a player who rejoins is treated as new.
     */
    public void onQuit(final ServerPlayer p) {
        mods.forget(p.getUUID());
        notice.forget(p.getUUID());
    }

    /** Mod presence, camera and link channels of a player; null if unknown or offline. */
    public ModPresence.Facts facts(final PlayerInfo info) {
        final UUID id;
        try {
            // A malformed UUID yields null, the same as an offline player.
            id = UUID.fromString(info.uuid());
        } catch (final IllegalArgumentException e) {
            return null;
        }
        final ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) {
            return null;
        }
        if ("bedrock".equals(MojangBridge.edition(p))) {
            // Bedrock players always get fixed facts: no mod, an empty string and no channels.
            return new ModPresence.Facts(false, "", false, false);
        }
        // Asking for facts also sends the server info if this player has not had it yet.
        tellServer(p);
        return mods.facts(id, listens.test(p, MojangCam.Listen.TYPE),
                listens.test(p, Link.TYPE));
    }

    /** Delivers link offers on the server thread to online Java players that listen for them. */
    public void offer(final List<LinkOffer> offers) {
        if (closed) {
            return;
        }
        // The list is read later on the server thread, so the caller must not change it after this
        // call.
        server.execute(() -> {
            if (closed) {
                return;
            }
            for (final LinkOffer o : offers) {
                final UUID id;
                try {
                    id = UUID.fromString(o.player());
                } catch (final IllegalArgumentException e) {
                    // A bad UUID skips only that offer. The rest are still delivered.
                    continue;
                }
                final ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && !"bedrock".equals(MojangBridge.edition(p))
                        && listens.test(p, Link.TYPE)) {
                    Mc.send(p, new Link(o.payload(serverName)));
                }
            }
        });
    }

    public void close() {
        // Only sets the flag. Tasks already queued see it and do nothing.
        closed = true;
    }

    /**
     * {@code /vellania link <code>}. Greedy trailing argument, so the
     * whole rest of the line is taken as the code.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command(final Supplier<LinkRuntime> runtime) {
        // A bare /vellania and a bare /vellania link both only print the usage.
        return Commands.literal("vellania")
                .executes(ctx -> usage(ctx.getSource()))
                .then(Commands.literal("link")
                        .executes(ctx -> usage(ctx.getSource()))
                        .then(Commands.argument("code", StringArgumentType.greedyString())
                                .executes(ctx -> link(ctx.getSource(), runtime.get(),
                                        StringArgumentType.getString(ctx, "code")))));
    }

    private static int usage(final CommandSourceStack src) {
        src.sendFailure(Component.literal(
                "Type /vellania link <code> with the code from the Minecraft channel in VellaNia (Cameras tab)."));
        return 0;
    }

    private static int link(final CommandSourceStack src, final LinkRuntime rt, final String typed) {
        final ServerPlayer p = src.getPlayer();
        if (p == null) {
            src.sendFailure(Component.literal("Only players can link themselves to VellaNia."));
            return 0;
        }
        if (rt == null) {
            src.sendFailure(Component.literal("VellaNia Link is not running."));
            return 0;
        }
        final MinecraftServer server = src.getServer();
        final UUID id = p.getUUID();
        // The reply callback may run on another thread, so it moves to the server thread. It looks
        // the player up again by UUID, and lines for a player who has left are dropped.
        rt.linkWithCode(id.toString(), Mc.name(p), typed, line ->
                server.execute(() -> {
                    final ServerPlayer now = server.getPlayerList().getPlayer(id);
                    if (now != null) {
                        now.sendSystemMessage(Component.literal("[VellaNia] " + line));
                    }
                }));
        // Succeeds at once. The result of the link arrives later as chat lines.
        return 1;
    }
}
