/*
 * Connects the shared, loader-agnostic CamClient to Forge. start builds one CamClient whose config
 * lives in Forge's config directory, then registers optional network channels for four
 * server-to-client notices and two client-to-server messages. It also subscribes cam methods to
 * key, overlay, tick, frame-pass, login, logout, screen and command events. Each inbound handler
 * reads a length-capped UTF string, drops the packet if the read fails, and queues the cam call
 * with enqueueWork. Outbound senders are lambdas handed to CamClient; each returns false when it
 * cannot send.
 */
package com.vellania.minecraft.cam.forge;

import com.vellania.minecraft.cam.client.CamChannel;
import com.vellania.minecraft.cam.client.CamClient;
import com.vellania.minecraft.cam.client.CamShootPayload;
import com.vellania.minecraft.cam.client.HelloPayload;
import com.vellania.minecraft.cam.client.LinkPayload;
import com.vellania.minecraft.cam.client.ServerPayload;
import com.vellania.minecraft.cam.client.VoicePayload;
import com.vellania.minecraft.cam.client.VoiceRangePayload;
import com.mojang.blaze3d.framegraph.FramePass;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;

/**
 * Forge networking + event glue. Each channel is an optional event network channel whose handler reads the
 * UTF payload and hands it to the shared, loader-agnostic {@link CamClient} on the client thread.
 */
final class ForgeEvents {
    /**
     * Names the overlay layer that the HUD badge is drawn under.
     */
    private static final Identifier BADGE_LAYER = Identifier.fromNamespaceAndPath("gamevoxcam", "server_badge");

    private ForgeEvents() {}

    static void start(FMLJavaModLoadingContext context, String version) {
        // Every listener below closes over this single instance, so all handlers share its state.
        CamClient cam = new CamClient(FMLPaths.CONFIGDIR.get().resolve("gamevoxcam.json"), version);
        var bus = context.getModBusGroup();

        // Cam channel: registered without a listener.
        ChannelBuilder.named(CamChannel.ID).optional().eventNetworkChannel();
        // Server → client: open the cam.
        ChannelBuilder.named(CamShootPayload.ID).optional().eventNetworkChannel().addListener(e -> {
            FriendlyByteBuf b = e.getPayload();
            // A missing buffer returns early, before setPacketHandled, so the packet is not marked
            // handled.
            if (b == null) return;
            String view;
            try {
                // readUtf throws once the string passes the cap or is malformed; catching it drops
                // that one packet instead of letting the exception escape the listener.
                view = b.readUtf(CamShootPayload.MAX_LENGTH);
            } catch (RuntimeException mal) {
                return;
            }
            // enqueueWork defers the cam call to the client's main thread instead of running it
            // inside the network listener.
            e.getSource().enqueueWork(() -> cam.onShootRequest(view));
            e.getSource().setPacketHandled(true);
        });
        // Server → client: a link offer.
        ChannelBuilder.named(LinkPayload.ID).optional().eventNetworkChannel().addListener(e -> {
            FriendlyByteBuf b = e.getPayload();
            if (b == null) return;
            String json;
            try {
                json = b.readUtf(LinkPayload.MAX_LENGTH);
            } catch (RuntimeException mal) {
                return;
            }
            e.getSource().enqueueWork(() -> cam.onLinkOffer(json));
            e.getSource().setPacketHandled(true);
        });
        // Server → client: "Connected to VellaNia" notice (guild id).
        ChannelBuilder.named(ServerPayload.ID).optional().eventNetworkChannel().addListener(e -> {
            FriendlyByteBuf b = e.getPayload();
            if (b == null) return;
            String json;
            try {
                // The guild notice is capped at ServerPayload.MAX_LENGTH, 128 characters, so an
                // oversized notice is dropped rather than passed on.
                json = b.readUtf(ServerPayload.MAX_LENGTH);
            } catch (RuntimeException mal) {
                return;
            }
            e.getSource().enqueueWork(() -> cam.onServerInfo(json));
            e.getSource().setPacketHandled(true);
        });
        // Server → client: the voice channel notice.
        ChannelBuilder.named(VoicePayload.ID).optional().eventNetworkChannel().addListener(e -> {
            FriendlyByteBuf b = e.getPayload();
            if (b == null) return;
            String json;
            try {
                // The voice notice allows up to 32767 characters, so a long channel name still
                // gets through.
                json = b.readUtf(VoicePayload.MAX_LENGTH);
            } catch (RuntimeException mal) {
                return;
            }
            e.getSource().enqueueWork(() -> cam.onVoice(json));
            e.getSource().setPacketHandled(true);
        });

        // ---- Client → server: the "vellania:voice_range" report, only when the server has the channel ----
        EventNetworkChannel voiceRange =
                ChannelBuilder.named(VoiceRangePayload.ID).optional().eventNetworkChannel();
        // The sender reports false and sends nothing while there is no connection or the server
        // has not registered vellania:voice_range; only an actual send returns true.
        cam.setVoiceRangeSender(range -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn == null || !voiceRange.isRemotePresent(conn.getConnection())) return false;
            FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
            // writeUtf enforces the same 16-character cap the server-side codec expects, and
            // throws rather than sending a longer range.
            b.writeUtf(range, VoiceRangePayload.MAX_LENGTH);
            voiceRange.send(b, conn.getConnection());
            return true;
        });

        // ---- Client → server: the "vellania:hello" message ----
        EventNetworkChannel hello = ChannelBuilder.named(HelloPayload.ID).optional().eventNetworkChannel();
        // Same shape as the voice-range sender: false without a connection or without the channel
        // on the server, true after sending.
        cam.setHelloSender(json -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn == null || !hello.isRemotePresent(conn.getConnection())) return false;
            FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
            b.writeUtf(json, HelloPayload.MAX_LENGTH);
            hello.send(b, conn.getConnection());
            return true;
        });

        // Key mappings: open + voice range.
        RegisterKeyMappingsEvent.getBus(bus).addListener(e -> {
            e.register(cam.openKey());
            e.register(cam.voiceRangeKey());
        });
        // The server badge on the in-world HUD.
        AddGuiOverlayLayersEvent.getBus(bus).addListener(e -> e.getLayeredDraw().add(BADGE_LAYER, (g, pt) -> cam.renderHud(g)));
        // Post phase, so the cam ticks after the client's own tick work.
        on(TickEvent.ClientTickEvent.Post.class, e -> cam.onClientTick());
        // Capture pass after the world render, reading and writing the main target.
        on(AddFramePassEvent.class, e -> e.addPass(CAPTURE_PASS, new FramePassManager.PassDefinition() {
            @Override
            public void targets(LevelTargetBundle targets, FramePass pass) {
                // Declaring the main target as both read and written makes the frame graph
                // schedule this pass after world rendering; the returned handle must replace
                // targets.main so later passes see the write.
                targets.main = pass.readsAndWrites(targets.main);
            }

            @Override
            public void executes(LevelRenderState state) {
                // Runs each time the frame graph executes this pass.
                cam.afterWorldRender();
            }
        }));
        // Login and logout give the cam its join and disconnect hooks, so per-server state is set
        // up and torn down with the connection.
        on(ClientPlayerNetworkEvent.LoggingIn.class, e -> cam.onJoin());
        on(ClientPlayerNetworkEvent.LoggingOut.class, e -> cam.onDisconnect());

        // Pause-menu VellaNia button + the client commands.
        on(ScreenEvent.Init.Post.class, e -> {
            // pauseMenuButton may return null, for example on screens it does not handle; then
            // nothing is added.
            Button b = cam.pauseMenuButton(e.getScreen());
            if (b != null) e.addListener(b);
        });
        // CamClient::out is passed as the output callback that the commands use.
        on(RegisterClientCommandsEvent.class, e -> cam.registerCommands(e.getDispatcher(), CamClient::out));
    }

    private static final Identifier CAPTURE_PASS = Identifier.fromNamespaceAndPath("gamevoxcam", "capture");

    /** Adds {@code handler} to the event type's static {@code BUS} field. */
    private static <E> void on(Class<E> type, Consumer<E> handler) {
        // BUS is a static field, so get(null) reads it without an instance.
        try {
            Object bus = type.getField("BUS").get(null);
            ((EventBus) bus).addListener(handler);
        } catch (ReflectiveOperationException e) {
            // Rethrowing makes start fail during mod construction if an event type lacks the
            // field, instead of silently skipping that listener.
            throw new IllegalStateException("Forge event " + type.getName() + " has no BUS", e);
        }
    }
}
