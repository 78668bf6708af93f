package com.vellania.minecraft.mojang;

import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.voice.VoiceHub;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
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

/** Sends vellania:voice payloads from the voice hub to players and passes vellania:voice_range
 *  picks back to it; other players are listed nearest first. */
public final class MojangVoice {

    /** A voice payload, carried as JSON text. */
    public record Voice(String json) implements CustomPacketPayload {
        public static final Type<Voice> TYPE = new Type<>(Identifier.parse("vellania:voice"));
        /**
         * The JSON text may be at most 32767 characters.
         */
        public static final StreamCodec<ByteBuf, Voice> CODEC =
                ByteBufCodecs.stringUtf8(32767).map(Voice::new, Voice::json);
        @Override public Type<Voice> type() { return TYPE; }
    }

    /** A player's range pick. */
    public record Range(String text) implements CustomPacketPayload {
        public static final Type<Range> TYPE = new Type<>(Identifier.parse("vellania:voice_range"));
        /**
         * A range pick is at most 16 characters.
         */
        public static final StreamCodec<ByteBuf, Range> CODEC =
                ByteBufCodecs.stringUtf8(16).map(Range::new, Range::text);
        @Override public Type<Range> type() { return TYPE; }
    }

    private final MinecraftServer server;
    private final VoiceHub hub;
    private final BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens;
    private int ticks;
    private volatile boolean closed;

    public MojangVoice(MinecraftServer server, VoiceHub hub,
            BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens) {
        this.server = server;
        this.hub = hub;
        this.listens = listens;
        // Players already online join the hub.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) hub.join(p.getUUID());
    }

    public void onJoin(ServerPlayer p) { hub.join(p.getUUID()); }

    public void onQuit(ServerPlayer p) { hub.quit(p.getUUID()); }

    public void onRange(ServerPlayer p, Range r) {
        // Picks that arrive after close are ignored.
        if (p != null && r != null && !closed) hub.pick(p.getUUID(), r.text());
    }

    // Server thread; does its work every second tick.
    public void tick() {
        // ++ticks runs first, so the first call does nothing and the second does the work.
        if (closed || ++ticks % 2 != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.hasDisconnected()) continue;
            // Bedrock players, and players not listening for the voice payload type, are reported
            // to the hub as off.
            boolean on = !"bedrock".equals(MojangBridge.edition(p)) && listens.test(p, Voice.TYPE);
            // The nearest-first list is built only if the hub asks for it.
            String payload = hub.due(p.getUUID(), on, () -> nearestFirst(p));
            if (payload != null) Mc.send(p, packet(payload));
        }
    }

    // Reuses one packet per payload instance; cleared once it holds 8.
    private final IdentityHashMap<String, Voice> packets = new IdentityHashMap<>();

    private Voice packet(String payload) {
        var v = packets.get(payload);
        if (v == null) {
            // Clearing at 8 bounds the map. Keys are compared by identity, so an equal but
            // separate string gets its own packet.
            if (packets.size() >= 8) packets.clear();
            packets.put(payload, v = new Voice(payload));
        }
        return v;
    }

    // All players by squared distance to me; players in other levels sort last.
    private List<UUID> nearestFirst(ServerPlayer me) {
        List<ServerPlayer> all = new ArrayList<>(server.getPlayerList().getPlayers());
        int n = all.size();
        double[] d = new double[n];
        Integer[] order = new Integer[n];
        Object here = Mc.level(me);
        for (int i = 0; i < n; i++) {
            var o = all.get(i);
            // Levels are compared by reference. The player passed in is listed too, at distance 0.
            d[i] = Mc.level(o) != here ? Double.MAX_VALUE : o.distanceToSqr(me);
            order[i] = i;
        }
        // The object sort is stable, so players in other levels keep their player-list order.
        Arrays.sort(order, Comparator.comparingDouble(i -> d[i]));
        List<UUID> out = new ArrayList<>(n);
        for (int i : order) out.add(all.get(i).getUUID());
        return out;
    }

    /** Sends the off payload to connected players the hub had told voice is on. */
    public void close() {
        if (closed) return;
        closed = true;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            try {
                // Only players whose client still listens for the voice payload receive the off
                // payload.
                if (!p.hasDisconnected() && hub.toldOn(p.getUUID()) && listens.test(p, Voice.TYPE))
                    Mc.send(p, new Voice(VoiceHub.OFF));
            } catch (RuntimeException e) {
                // One failed send must not stop the rest.
            }
        }
    }

    /** The voice runtime's warning line for the current link status. */
    public static String reportWarning(LinkRuntime rt) {
        return rt.voice().reportWarning(rt.status(), System.currentTimeMillis());
    }

    /** {@code /gvvoice [status|on|off]}; without an argument it shows the status. */
    public static LiteralArgumentBuilder<CommandSourceStack> command(Supplier<LinkRuntime> runtime) {
        return Commands.literal("gvvoice")
                .executes(ctx -> run(ctx.getSource(), runtime, "status"))
                .then(Commands.literal("status").executes(ctx -> run(ctx.getSource(), runtime, "status")))
                .then(Commands.literal("on").executes(ctx -> run(ctx.getSource(), runtime, "on")))
                .then(Commands.literal("off").executes(ctx -> run(ctx.getSource(), runtime, "off")));
    }

    private static int run(CommandSourceStack src, Supplier<LinkRuntime> runtime, String what) {
        ServerPlayer p = src.getPlayer();
        // Voice is switched per player, so sources without a player, such as the console, are
        // refused. The command returns 0 for failure.
        if (p == null) {
            src.sendFailure(Component.literal("Only players can turn proximity voice on or off for themselves."));
            return 0;
        }
        LinkRuntime rt = runtime.get();
        if (rt == null) {
            src.sendFailure(Component.literal("VellaNia Link is not running."));
            return 0;
        }
        // The output lines come from the voice runtime.
        for (String line : rt.voice().command(p.getUUID(), what)) {
            // false keeps these lines from being broadcast to other operators.
            src.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /** The hub's status line. */
    public static String statusLine(VoiceHub hub) { return hub.statusLine(); }
}
