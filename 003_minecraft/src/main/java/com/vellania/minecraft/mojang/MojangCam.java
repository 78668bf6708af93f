package com.vellania.minecraft.mojang;

import com.vellania.minecraft.CamHints;
import com.vellania.minecraft.CamRefresh;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The camera layer: the custom payloads, the one-shot join hint for Java players without the
 * mod, the mod roster counts, and screenshot requests. Payload sending goes through {@link Mc},
 * hint persistence through {@link CamHints}; the loader's channel probe is handed in.
 */
public final class MojangCam {

    /** Channel whose registration marks a client that has the VellaNia mod. */
    public record Listen() implements CustomPacketPayload {
        /**
         * Clients must register this exact channel id for hasMod to report them.
         */
        public static final CustomPacketPayload.Type<Listen> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse("vellania:cam"));
        public static final Listen INSTANCE = new Listen();
        /**
         * A unit codec carries no bytes; only the payload's presence matters.
         */
        public static final StreamCodec<FriendlyByteBuf, Listen> CODEC = StreamCodec.unit(INSTANCE);
        @Override public CustomPacketPayload.Type<Listen> type() { return TYPE; }
    }

    /** Server→client: request a screenshot of the given view. */
    public record Shoot(String view) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Shoot> TYPE =
                new CustomPacketPayload.Type<>(Identifier.parse("vellania:cam_shoot"));
        /**
         * The codec caps view at 64 characters, so a longer view fails to encode when sent.
         */
        public static final StreamCodec<ByteBuf, Shoot> CODEC =
                ByteBufCodecs.stringUtf8(64).map(Shoot::new, Shoot::view);
        @Override public CustomPacketPayload.Type<Shoot> type() { return TYPE; }
    }

    private final MinecraftServer server;
    private final BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens;
    private final CamHints hints;

    /** player uuid → deadline (nanos) for the one-shot join hint. */
    private final Map<UUID, Long> due = new HashMap<>();
    /**
     * Volatile because ask reads it on the calling thread and again inside the server-thread task.
     */
    private volatile boolean closed;

    /**
     * @param listens whether a player's client registered the given payload type
     * @param hints   the join-hint persistence, or null when the join hint is off
     */
    public MojangCam(MinecraftServer server,
                     BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> listens,
                     CamHints hints) {
        this.server = server;
        this.listens = listens;
        this.hints = hints;
    }

    /** Whether the one-shot join hint is enabled. */
    public boolean hintOn() { return hints != null; }

    public boolean hasMod(ServerPlayer p) { return listens.test(p, Listen.TYPE); }

    /**
     * due is a plain HashMap, so onJoin, onQuit, tick and close must all run on one thread. A
     * rejoin replaces the earlier deadline.
     */
    public void onJoin(ServerPlayer p) {
        if (hints != null && !"bedrock".equals(MojangBridge.edition(p))) {
            due.put(p.getUUID(), System.nanoTime() + 10_000_000_000L); // the hint lands 10s in
        }
    }

    public void onQuit(ServerPlayer p) { due.remove(p.getUUID()); }

    /** Deliver due join hints. Returns at once when nothing is pending. */
    public void tick() {
        if (hints == null || due.isEmpty()) return;
        long now = System.nanoTime();
        boolean told = false;
        var it = due.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Comparing the difference rather than the raw values stays correct when
            // System.nanoTime wraps.
            if (now - e.getValue() < 0) continue;
            // The entry is removed before the checks, so a player who left or has the mod is never
            // retried.
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || hasMod(p)) continue;
            // The hint is sent only when claim returns true, which leaves hints to decide whether
            // this player was already told.
            if (hints.claim(e.getKey())) {
                p.sendSystemMessage(line());
                told = true;
            }
        }
        if (told) {
            // One save per tick, however many hints went out in it.
            Mc.io(hints::save); // saved off the server thread
        }
    }

    /** [Java players with the mod, Java players online]. */
    public int[] count() {
        int have = 0;
        int javaCount = 0;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if ("bedrock".equals(MojangBridge.edition(p))) continue; // Java-only mod
            javaCount++;
            if (hasMod(p)) have++;
        }
        // Bedrock players are left out of both counts: with 3 Java players, 1 of them modded, plus
        // 2 Bedrock players, the result is [1, 3].
        return new int[] { have, javaCount };
    }

    /** Send a screenshot request to each targeted player, on the server thread; a close before
     *  the task runs makes it a no-op. */
    public void ask(List<CamRefresh> asked) {
        if (closed) return;
        // closed is checked again inside the task because close may run after scheduling but
        // before execution.
        server.execute(() -> {
            if (closed) return;
            for (CamRefresh r : asked) {
                UUID id;
                // A malformed uuid skips only that entry, not the rest of the batch.
                try { id = UUID.fromString(r.player()); } catch (IllegalArgumentException e) { continue; }
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Shoot is sent only to clients that registered its own channel, which is checked
                // separately from Listen.
                if (p != null && listens.test(p, Shoot.TYPE)) {
                    Mc.send(p, new Shoot(r.view()));
                }
            }
        });
    }

    /** Stop delivering and save hint state. */
    public void close() {
        closed = true;
        due.clear();
        if (hints != null) {
            // Unlike tick, this saves synchronously on the calling thread.
            hints.save();
        }
    }

    /** The one-shot join hint: green prefix, underlined aqua link. */
    private static Component line() {
        Component link = Component.literal("vellania.com/integrations/minecraft").withStyle(
                s -> Mc.link(s.withColor(ChatFormatting.AQUA).withUnderlined(true),
                        "https://vellania.com/integrations/minecraft/",
                        Component.literal("Open the VellaNia Minecraft page")));
        return Component.literal("[VellaNia] ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal("Want screenshots of this server in VellaNia? Get the mod: ")
                        .withStyle(ChatFormatting.WHITE))
                .append(link);
    }
}
