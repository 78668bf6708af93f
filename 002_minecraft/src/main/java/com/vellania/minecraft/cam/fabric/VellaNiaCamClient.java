/*
 * Connects one CamClient to the Fabric client lifecycle. It builds the client from the mod's
 * version and a config file path, then registers play payload types in both directions. Receivers
 * pass incoming server payloads to CamClient handlers, and CamClient is given callbacks for
 * sending hello and voice-range payloads. It also hooks key bindings, ticks, world rendering, the
 * HUD, connection events, screen setup and client commands, so the one CamClient instance is the
 * state that every callback shares.
 */
package com.vellania.minecraft.cam.fabric;

import com.vellania.minecraft.cam.client.CamChannel;
import com.vellania.minecraft.cam.client.CamClient;
import com.vellania.minecraft.cam.client.CamShootPayload;
import com.vellania.minecraft.cam.client.HelloPayload;
import com.vellania.minecraft.cam.client.LinkPayload;
import com.vellania.minecraft.cam.client.ServerPayload;
import com.vellania.minecraft.cam.client.VoicePayload;
import com.vellania.minecraft.cam.client.VoiceRangePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class VellaNiaCamClient implements ClientModInitializer {
    public void onInitializeClient() {
        // Looks up the mod container "gamevoxcam" and falls back to an empty string when no such
        // container is found.
        String version = FabricLoader.getInstance().getModContainer("gamevoxcam")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        // The configuration is kept in gamevoxcam.json inside Fabric's config directory, and every
        // lambda below captures this instance.
        CamClient cam = new CamClient(
                FabricLoader.getInstance().getConfigDir().resolve("gamevoxcam.json"), version);

        // Cam channel: registered with a no-op receiver.
        s2c().register(CamChannel.TYPE, CamChannel.CODEC);
        // Each payload type is registered with the S2C registry before its receiver, and the same
        // order is used for every incoming channel below.
        ClientPlayNetworking.registerGlobalReceiver(CamChannel.TYPE, (payload, context) -> {});

        // Server -> client: screenshot request carrying the view.
        s2c().register(CamShootPayload.TYPE, CamShootPayload.CODEC);
        // Only the view field of the payload reaches CamClient.
        ClientPlayNetworking.registerGlobalReceiver(CamShootPayload.TYPE,
                (payload, context) -> cam.onShootRequest(payload.view()));

        // Server -> client: link offer.
        s2c().register(LinkPayload.TYPE, LinkPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(LinkPayload.TYPE,
                (payload, context) -> cam.onLinkOffer(payload.json()));

        // Client -> server: hello.
        c2s().register(HelloPayload.TYPE, HelloPayload.CODEC);

        // Server -> client: server info.
        s2c().register(ServerPayload.TYPE, ServerPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ServerPayload.TYPE,
                (payload, context) -> cam.onServerInfo(payload.json()));

        // Server -> client: voice updates.
        s2c().register(VoicePayload.TYPE, VoicePayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(VoicePayload.TYPE,
                (payload, context) -> cam.onVoice(payload.json()));

        // Client -> server: voice range.
        c2s().register(VoiceRangePayload.TYPE, VoiceRangePayload.CODEC);
        // Sends the voice range over the play channel; reports false when the server can't receive it.
        cam.setVoiceRangeSender(range -> {
            // The boolean result tells CamClient whether the payload actually went out, so the
            // send is attempted only after canSend confirms the server accepts this type.
            if (!ClientPlayNetworking.canSend(VoiceRangePayload.TYPE)) return false;
            ClientPlayNetworking.send(new VoiceRangePayload(range));
            return true;
        });
        // Sends hello over the play channel; reports false when the server can't receive it.
        cam.setHelloSender(json -> {
            if (!ClientPlayNetworking.canSend(HelloPayload.TYPE)) return false;
            ClientPlayNetworking.send(new HelloPayload(json));
            return true;
        });

        // Both key bindings come from CamClient and are registered at init, so it can poll them in
        // onClientTick.
        KeyBindingHelper.registerKeyBinding(cam.openKey());
        KeyBindingHelper.registerKeyBinding(cam.voiceRangeKey());
        ClientTickEvents.END_CLIENT_TICK.register(client -> cam.onClientTick());
        // Runs once per frame at the end of the main world pass, after the world has been drawn.
        WorldRenderEvents.END_MAIN.register(context -> cam.afterWorldRender());
        // Server badge HUD element.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("gamevoxcam", "server_badge"),
                (graphics, deltaTracker) -> cam.renderHud(graphics));
        // Join and disconnect are forwarded without the handler, sender or client arguments.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> cam.onJoin());
        ClientPlayConnectionEvents.DISCONNECT
                .register((h, c) -> cam.onDisconnect());
        // Add the VellaNia button to a screen when the client provides one for it.
        ScreenEvents.AFTER_INIT.register((c, screen, w, h) -> {
            // Called for every screen that initialises, and a null result means the screen gets no
            // button.
            Button b = cam.pauseMenuButton(screen);
            if (b != null) Screens.getButtons(screen).add(b);
        });
        // Each time commands are registered, CamClient receives the dispatcher and a factory that
        // turns a command source into an Out.
        ClientCommandRegistrationCallback.EVENT
                .register((dispatcher, regAccess) ->
                        cam.registerCommands(dispatcher, VellaNiaCamClient::out));
    }

    /**
     * Shorthand for the play-phase server-to-client payload registry.
     */
    private static PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c() {
        return PayloadTypeRegistry.playS2C();
    }

    /**
     * Shorthand for the play-phase client-to-server payload registry.
     */
    private static PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s() {
        return PayloadTypeRegistry.playC2S();
    }

    /**
     * Adapts a command source to CamClient.Out, with say sent as normal feedback and error sent as
     * an error message, both with the same "[VellaNia GameLink] " prefix.
     */
    private static CamClient.Out out(FabricClientCommandSource src) {
        return new CamClient.Out() {
            public void say(String text) {
                src.sendFeedback(Component.literal("[VellaNia GameLink] " + text));
            }

            public void error(String text) {
                src.sendError(Component.literal("[VellaNia GameLink] " + text));
            }
        };
    }
}
