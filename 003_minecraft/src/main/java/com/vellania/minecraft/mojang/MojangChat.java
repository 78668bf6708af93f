package com.vellania.minecraft.mojang;

import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.Updater;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chat between the server and VellaNia: outgoing player chat, incoming VellaNia lines under a
 * `[VellaNia]` prefix, and update notices for owner-level players.
 */
public final class MojangChat {

    private MojangChat() {}

    /** Forward a player's chat line to the link. No-op when the runtime, player or text is
     *  missing. */
    public static void said(LinkRuntime runtime, ServerPlayer p, String text) {
        // A missing runtime, player or text silently drops the line.
        if (runtime == null || p == null || text == null) return;
        runtime.chat(p.getUUID().toString(), Mc.name(p), text);
    }

    /** Broadcast one incoming VellaNia message to all players, on the server thread. */
    public static void show(MinecraftServer server, com.vellania.minecraft.ChatBridge.Incoming m) {
        if (server == null || m == null) return;
        // Deferred to the server thread. false sends it as a chat line rather than an overlay.
        server.execute(() -> server.getPlayerList().broadcastSystemMessage(line(m), false));
    }

    /** Tell an owner-level player about an available update, when the updater has a notice for
     *  them; the URL is a clickable link only when it is an official one. */
    public static void updateNotice(LinkRuntime runtime, ServerPlayer p) {
        Updater u = runtime == null ? null : runtime.updater();
        if (u == null || p == null) return;
        // Owner level is checked through the player's own command source. Anyone below it never
        // sees the notice.
        if (!Mc.isOwner(p.createCommandSourceStack())) return;
        Updater.Offer o = u.noticeFor(p.getUUID().toString());
        if (o == null) return;
        MutableComponent line = Component.literal(u.noticeText(o)).withStyle(ChatFormatting.GOLD);
        // Only an official URL gets a click action. Any other URL is shown as plain text.
        if (u.officialUrl(o.url())) {
            line.append(Component.literal(o.url()).withStyle(Mc.link(
                    Style.EMPTY.withColor(ChatFormatting.AQUA).withUnderlined(true), o.url(),
                    Component.literal("Open the download"))));
        } else {
            // Not an official URL: plain text, not clickable.
            line.append(Component.literal(o.url()));
        }
        p.sendSystemMessage(line);
    }

    /** "[VellaNia] <author>: <text>", each part styled separately. */
    public static Component line(com.vellania.minecraft.ChatBridge.Incoming m) {
        // Prefix, author and text are separate components, so each keeps its own color.
        MutableComponent out = Component.literal("[VellaNia] ")
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xFF7F00)));
        out.append(Component.literal(m.author()).withStyle(ChatFormatting.YELLOW));
        out.append(Component.literal(": " + m.text()).withStyle(ChatFormatting.WHITE));
        return out;
    }
}
