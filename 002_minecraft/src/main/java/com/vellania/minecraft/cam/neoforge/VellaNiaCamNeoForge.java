/*
 * Builds a single CamClient from a config file path and the mod version, then hands that one
 * instance to every listener, so all hooks share its state. Registration-time mod-bus listeners
 * declare key mappings, network payloads and a HUD layer. Two send callbacks let CamClient push
 * payloads to the server without touching NeoForge types. Game-bus listeners then forward ticks,
 * world rendering, login and logout, pause-screen setup and client commands into CamClient.
 */
package com.vellania.minecraft.cam.neoforge;

import com.vellania.minecraft.cam.client.CamChannel;
import com.vellania.minecraft.cam.client.CamClient;
import com.vellania.minecraft.cam.client.CamShootPayload;
import com.vellania.minecraft.cam.client.HelloPayload;
import com.vellania.minecraft.cam.client.LinkPayload;
import com.vellania.minecraft.cam.client.ServerPayload;
import com.vellania.minecraft.cam.client.VoicePayload;
import com.vellania.minecraft.cam.client.VoiceRangePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge loader entry point. Platform-neutral mod logic lives in
 * {@link com.vellania.minecraft.cam.client.CamClient}; this class only wires it
 * to NeoForge events, keybinds, and payload handlers.
 */
@Mod(value = "gamevoxcam", dist = Dist.CLIENT)
public final class VellaNiaCamNeoForge {

    public VellaNiaCamNeoForge(IEventBus modBus, ModContainer container) {
        // Set up the key category before CamClient's key mappings are created.
        CamClient.plainKeyCategory();
        // The config lives as gamevoxcam.json inside the loader's config directory, and
        // String.valueOf turns the version object into its text form.
        final CamClient cam = new CamClient(
                FMLPaths.CONFIGDIR.get().resolve("gamevoxcam.json"),
                String.valueOf(container.getModInfo().getVersion()));

        modBus.addListener(RegisterKeyMappingsEvent.class, e -> {
            // The category is registered before the two keys so they have a category to appear
            // under.
            e.registerCategory(cam.keyCategory());
            e.register(cam.openKey());
            e.register(cam.voiceRangeKey());
        });

        modBus.addListener(RegisterPayloadHandlersEvent.class, e -> {
            // Version "1" plus optional() means the server need not know these payloads, so
            // joining a server without them does not fail.
            PayloadRegistrar r = e.registrar("1").optional();
            // Registered so the channel type is known to the network layer; its handler
            // deliberately ignores the payload.
            r.playToClient(CamChannel.TYPE, CamChannel.CODEC,
                    (payload, ctx) -> { /* nothing to do on receipt */ });
            r.playToClient(CamShootPayload.TYPE, CamShootPayload.CODEC,
                    (payload, ctx) -> cam.onShootRequest(payload.view()));
            r.playToClient(LinkPayload.TYPE, LinkPayload.CODEC,
                    (payload, ctx) -> cam.onLinkOffer(payload.json()));
            // Client-to-server payloads need registering here to be sendable, but their handlers
            // never run in this client-only mod.
            r.playToServer(HelloPayload.TYPE, HelloPayload.CODEC,
                    (payload, ctx) -> { /* server-side only */ });
            r.playToClient(ServerPayload.TYPE, ServerPayload.CODEC,
                    (payload, ctx) -> cam.onServerInfo(payload.json()));
            r.playToClient(VoicePayload.TYPE, VoicePayload.CODEC,
                    (payload, ctx) -> cam.onVoice(payload.json()));
            r.playToServer(VoiceRangePayload.TYPE, VoiceRangePayload.CODEC,
                    (payload, ctx) -> { /* server-side only */ });
        });

        // registerAboveAll draws the badge after every other GUI layer; the partial-tick argument
        // is not passed on.
        modBus.addListener(RegisterGuiLayersEvent.class, e -> e.registerAboveAll(
                Identifier.fromNamespaceAndPath("gamevoxcam", "server_badge"),
                (gui, tick) -> cam.renderHud(gui)));

        // Returns false when there is no connection or the server has not advertised the payload
        // type, so CamClient learns the range was not delivered; true means it was queued.
        cam.setVoiceRangeSender(range -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn == null || !conn.hasChannel(VoiceRangePayload.TYPE)) return false;
            ClientPacketDistributor.sendToServer(new VoiceRangePayload(range));
            return true;
        });
        // Same guard as the range sender, applied to the hello message.
        cam.setHelloSender(json -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn == null || !conn.hasChannel(HelloPayload.TYPE)) return false;
            ClientPacketDistributor.sendToServer(new HelloPayload(json));
            return true;
        });

        // Runtime events come from the game bus, not the mod bus used above.
        final IEventBus game = NeoForge.EVENT_BUS;
        game.addListener(ClientTickEvent.Post.class, e -> cam.onClientTick());
        game.addListener(RenderLevelStageEvent.AfterLevel.class, e -> cam.afterWorldRender());
        game.addListener(ClientPlayerNetworkEvent.LoggingIn.class, e -> cam.onJoin());
        game.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> cam.onDisconnect());
        // pauseMenuButton returns null for screens it does not handle, so only a real button is
        // added to the screen.
        game.addListener(ScreenEvent.Init.Post.class, e -> {
            Button b = cam.pauseMenuButton(e.getScreen());
            if (b != null) e.addListener(b);
        });

        // CamClient::out is passed in as the sink for command feedback text.
        game.addListener(RegisterClientCommandsEvent.class, e ->
                cam.registerCommands(e.getDispatcher(), CamClient::out));
    }
}
