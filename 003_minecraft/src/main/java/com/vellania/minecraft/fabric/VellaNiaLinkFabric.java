/*
 * Connects a Fabric dedicated server to a LinkRuntime and a set of Mojang-side helper objects. At
 * mod load it registers only network payloads, receivers, and lifecycle, tick, connection, chat,
 * death and command callbacks. The runtime and helpers are built in start() once the server has
 * started, and closed in stop() when it stops, so most callbacks first check them for null. tick()
 * runs some work on every server tick and other work every 5, 20 and 12000 ticks. A static
 * instance lets advancementEarned reach the running object.
 */
package com.vellania.minecraft.fabric;

import com.vellania.minecraft.BuildInfo;
import com.vellania.minecraft.CamHints;
import com.vellania.minecraft.LinkRuntime;
import com.vellania.minecraft.ModInfo;
import com.vellania.minecraft.Reporter;
import com.vellania.minecraft.Settings;
import com.vellania.minecraft.SkinTextures;
import com.vellania.minecraft.Updater;
import com.vellania.minecraft.camrender.CamRenderer;
import com.vellania.minecraft.mojang.Mc;
import com.vellania.minecraft.mojang.MojangBridge;
import com.vellania.minecraft.mojang.MojangCam;
import com.vellania.minecraft.mojang.MojangChat;
import com.vellania.minecraft.mojang.MojangLink;
import com.vellania.minecraft.mojang.MojangMap;
import com.vellania.minecraft.mojang.MojangPrivacy;
import com.vellania.minecraft.mojang.MojangRunner;
import com.vellania.minecraft.mojang.MojangScenes;
import com.vellania.minecraft.mojang.MojangTrade;
import com.vellania.minecraft.mojang.MojangVoice;
import com.vellania.minecraft.trade.TradeSummary;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Server-side entry point of the mod.
public final class VellaNiaLinkFabric implements DedicatedServerModInitializer {

    /**
     * Its info and warn methods are also passed as log sinks to Settings, LinkRuntime and
     * CamHints.
     */
    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaLink");

    /**
     * These fields are assigned in start(), after the server has started, and are null during
     * onInitializeServer.
     */
    private MinecraftServer server;
    private LinkRuntime runtime;
    /**
     * Stays null when runtime.mapEnabled() is false; tick() and render() test for that.
     */
    private MojangMap map;
    private MojangTrade trade;
    private MojangCam cam;
    private MojangScenes scenes;
    // Read from packet handlers and cleared on stop, so kept volatile.
    private volatile MojangLink link;
    /**
     * Same reasoning as link: the Range packet handler reads it.
     */
    private volatile MojangVoice voice;

    // Lets advancementEarned reach the running instance.
    static VellaNiaLinkFabric instance;

    /**
     * Counts only ticks that pass the runtime check in tick(), and drives its modulo schedules.
     */
    private int ticks;

    /**
     * Runs once at mod load, before any server exists, so it registers callbacks but builds no
     * components.
     */
    @Override
    public void onInitializeServer() {
        instance = this;

        // Serverbound Listen packets are registered with a receiver that accepts them and drops
        // them.
        c2s().register(MojangCam.Listen.TYPE, MojangCam.Listen.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MojangCam.Listen.TYPE,
                (payload, context) -> { /* Nothing to handle. */ });
        s2c().register(MojangCam.Shoot.TYPE, MojangCam.Shoot.CODEC);

        // Link and ServerInfo are sent to clients; Hello is the only one of the three that is
        // received.
        s2c().register(MojangLink.Link.TYPE, MojangLink.Link.CODEC);
        s2c().register(MojangLink.ServerInfo.TYPE, MojangLink.ServerInfo.CODEC);
        c2s().register(MojangLink.Hello.TYPE, MojangLink.Hello.CODEC);
        // The volatile field is copied once into a local, so a stop() that nulls it between the
        // check and the call cannot cause a NullPointerException.
        ServerPlayNetworking.registerGlobalReceiver(MojangLink.Hello.TYPE, (payload, context) -> {
            MojangLink l = link;
            if (l != null) l.onHello(context.player(), payload);
        });

        s2c().register(MojangVoice.Voice.TYPE, MojangVoice.Voice.CODEC);
        c2s().register(MojangVoice.Range.TYPE, MojangVoice.Range.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(MojangVoice.Range.TYPE, (payload, context) -> {
            MojangVoice v = voice;
            if (v != null) v.onRange(context.player(), payload);
        });

        // SERVER_STARTED builds the components and SERVER_STOPPING closes them.
        ServerLifecycleEvents.SERVER_STARTED.register(this::start);
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> stop());

        ServerTickEvents.END_SERVER_TICK.register(s -> tick());

        // On join the player gets a join event, a skin report and the update notice, then cam and
        // voice are told if they exist.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, s) -> {
            ServerPlayer p = handler.getPlayer();
            event("join", p, Map.of());
            skin(p);
            MojangChat.updateNotice(runtime, p);
            if (cam != null) cam.onJoin(p);
            MojangVoice v = voice;
            if (v != null) v.onJoin(p);
        });
        // Helpers drop the leaving player first, then a quit event records where they were.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, s) -> {
            ServerPlayer p = handler.getPlayer();
            if (trade != null) trade.onLogout(p);
            if (cam != null) cam.onQuit(p);
            MojangLink l = link;
            if (l != null) l.onQuit(p);
            MojangVoice v = voice;
            if (v != null) v.onQuit(p);
            // world and dim carry the same dimension value.
            Map<String, Object> where = new LinkedHashMap<>();
            where.put("world", MojangBridge.dimension(Mc.level(p).dimension()));
            where.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
            where.put("x", p.getX());
            where.put("y", p.getY());
            where.put("z", p.getZ());
            event("quit", p, where);
        });

        // Only the signed content of the message is forwarded.
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) ->
                MojangChat.said(runtime, sender, message.signedContent()));

        // ALLOW_DEATH fires before the death happens; returning true never cancels it, so trade
        // sees the player while it is still alive.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (trade != null && entity instanceof ServerPlayer p) trade.onDeath(p);
            return true;
        });
        // Non-player deaths are ignored; players get a death event with the localized message and
        // position.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer p) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("message", source.getLocalizedDeathMessage(p).getString());
                data.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
                data.put("x", p.getX());
                data.put("y", p.getY());
                data.put("z", p.getZ());
                event("death", p, data);
            }
        });

        // The suppliers read the fields when a command runs, so commands registered before start()
        // still reach the components created later.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(MojangTrade.command(() -> trade));
            dispatcher.register(MojangPrivacy.command(() -> runtime));
            dispatcher.register(MojangLink.command(() -> runtime));
            dispatcher.register(MojangVoice.command(() -> runtime));
            // Owner only: with no argument it shows status; render uses radius 8 by default, or a
            // given radius from 1 to 24 chunks.
            dispatcher.register(Commands.literal("gamevoxlink").requires(Mc::isOwner)
                    .executes(c -> { status(c.getSource()); return 1; })
                    .then(Commands.literal("render")
                            .executes(c -> render(c.getSource(), 8))
                            .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                                    .executes(c -> render(c.getSource(),
                                            IntegerArgumentType.getInteger(c, "radius"))))));
        });
    }

    /**
     * Settings load first because every later component depends on them; the runtime is started
     * before the helpers that read runtime.mapEnabled() and runtime.voice() are created.
     */
    private void start(MinecraftServer s) {
        server = s;
        Path dir = FabricLoader.getInstance().getConfigDir();
        Settings settings = Settings.load(dir.resolve("gamevoxlink.properties"), LOG::warn);

        runtime = new LinkRuntime(settings,
                new MojangBridge(s, settings.serverName(), "Fabric", VellaNiaLinkFabric::mods),
                new MojangRunner(s), dir.resolve("gamevoxlink"), LOG::info, LOG::warn);

        runtime.enableUpdates(BuildInfo.load(VellaNiaLinkFabric.class, "", "fabric", ""),
                VellaNiaLinkFabric::runningJar);
        runtime.onChatIn(m -> MojangChat.show(s, m));
        runtime.start();

        // With the map off, map stays null, so tick() skips it and render() refuses.
        map = runtime.mapEnabled() ? new MojangMap(s, runtime) : null;
        trade = new MojangTrade(s, runtime);
        // The cam hint store exists only when a link endpoint is configured and hints are enabled;
        // otherwise cam gets null.
        cam = new MojangCam(s,
                (p, type) -> ServerPlayNetworking.canSend(p, type),
                settings.link().isConfigured() && settings.camHintEnabled()
                        ? new CamHints(dir.resolve("gamevoxlink").resolve("cam-hint.txt"),
                        settings.camHintRemindDays(), System::currentTimeMillis, LOG::warn)
                        : null);
        runtime.onCamRefresh(cam::ask);
        scenes = new MojangScenes(s);
        runtime.enableCamRender(scenes);
        // The link helper is wired into the runtime for facts, offers and guild updates.
        MojangLink l = new MojangLink(s,
                (p, type) -> ServerPlayNetworking.canSend(p, type), settings.serverName());
        runtime.setModFacts(l::facts);
        runtime.onLinkOffers(l::offer);
        runtime.onGuild(l::onGuild);
        // Published to the volatile field only after its runtime callbacks are set, so packet
        // handlers never see a half-wired link.
        link = l;
        voice = new MojangVoice(s, runtime.voice(),
                (p, type) -> ServerPlayNetworking.canSend(p, type));
    }

    /**
     * Helpers are closed and nulled before the runtime shuts down; each null check allows a stop
     * without a completed start.
     */
    private void stop() {
        if (voice != null) { voice.close(); voice = null; }
        if (link != null) { link.close(); link = null; }
        if (cam != null) { cam.close(); cam = null; }
        if (scenes != null) { scenes.close(); scenes = null; }
        if (trade != null) { trade.close(); trade = null; }
        if (runtime != null) {
            runtime.shutdown();
            runtime = null;
        }
    }

    /**
     * Nothing runs until start() has set the runtime. Worked example: at ticks 20 trade ticks (20
     * % 5 == 0) and runtime and cam tick (20 % 20 == 0); at ticks 12000 all of these run and skins
     * are also re-sent.
     */
    private void tick() {
        if (runtime == null) return;
        if (map != null) map.tick();
        if (scenes != null) scenes.tick();
        if (voice != null) voice.tick();
        // map, scenes and voice are ticked every time, before the counter is advanced.
        ticks++;
        if (trade != null && ticks % 5 == 0) trade.tick();
        if (ticks % 20 == 0) {
            runtime.tick();
            if (cam != null) cam.tick();
        }
        if (ticks % 12000 == 0) {
            // Re-send every online player's skin every 12000 ticks.
            server.getPlayerList().getPlayers().forEach(this::skin);
        }
    }

    /**
     * Silently does nothing without a runtime; the player is identified by UUID string and name.
     */
    private void event(String type, ServerPlayer p, Map<String, Object> data) {
        if (runtime != null) runtime.event(type, p.getUUID().toString(), Mc.name(p), data);
    }

    /**
     * Only the first texture property that yields a skin URL is sent; if none does, nothing is
     * reported.
     */
    private void skin(ServerPlayer p) {
        if (runtime == null) return;
        for (Property t : Mc.textures(p)) {
            String url = SkinTextures.skinUrl(t.value());
            if (url != null) {
                runtime.skin(p.getUUID().toString(), url);
                return;
            }
        }
    }

    /**
     * Messages are sent only to the caller and never broadcast to other operators.
     */
    private void status(CommandSourceStack src) {
        if (runtime == null) {
            src.sendSuccess(() -> Component.literal("VellaNia Link is not running."), false);
            return;
        }
        Reporter.Status s = runtime.status();
        // "Not configured" and "failing to report" are told apart.
        String line;
        if (!s.configured()) {
            line = "VellaNia Link: no endpoint or token in config/gamevoxlink.properties yet.";
        } else if (s.everReported() && s.problem().isEmpty()) {
            line = "VellaNia Link: connected. Last report " + (System.currentTimeMillis() - s.lastReportMillis()) / 1000
                    + " s ago. Events waiting: " + s.queuedEvents() + ".";
        } else {
            // Covers a configured setup that has a problem, or one that has never reported.
            line = "VellaNia Link: not reporting. " + (s.problem().isEmpty() ? "No report sent yet." : s.problem());
        }
        src.sendSuccess(() -> Component.literal(line), false);
        // An empty allowed list means remote admin is off; otherwise the names are joined with
        // commas.
        src.sendSuccess(() -> Component.literal(runtime.adminAllowed().isEmpty()
                        ? "Remote admin from VellaNia: off."
                        : "Remote admin from VellaNia: on for " + String.join(", ", runtime.adminAllowed()) + "."),
                false);

        // Cam counts are shown only while hints are on; the two counts go to CamHints.statusLine
        // in order.
        if (cam != null && cam.hintOn()) {
            int[] c = cam.count();
            src.sendSuccess(() -> Component.literal(CamHints.statusLine(c[0], c[1])), false);
        }
        String voiceLine = MojangVoice.statusLine(runtime.voice());
        src.sendSuccess(() -> Component.literal(voiceLine), false);
        String voiceWarning = MojangVoice.reportWarning(runtime);
        if (voiceWarning != null) src.sendSuccess(() -> Component.literal(voiceWarning), false);
        String camRender = CamRenderer.statusLine(runtime.camRenderStats());
        src.sendSuccess(() -> Component.literal(camRender), false);
        String chatLine = runtime.chatStatusLine();
        src.sendSuccess(() -> Component.literal(chatLine), false);
        src.sendSuccess(() -> Component.literal("Map: " + runtime.pendingTiles() + " tiles waiting to upload."),
                false);
    }

    /**
     * Returns 0 when the map is off and 1 once a bulk render has started, as the Brigadier command
     * result.
     */
    private int render(CommandSourceStack src, int radius) {
        if (map == null) {
            src.sendFailure(Component.literal(
                    "The map is off: it needs a configured endpoint and token, and map.enabled=true."));
            return 0;
        }
        // Start from the chunk where the admin stands.
        ServerLevel level = src.getLevel();
        // Block coordinate to chunk: floor, then shift right by 4. Example: x = 37.2 gives 37 >> 4
        // = 2, and x = -0.5 gives -1 >> 4 = -1. A missing position uses chunk 0.
        int cx = src.getPosition() == null ? 0 : ((int) Math.floor(src.getPosition().x)) >> 4;
        int cz = src.getPosition() == null ? 0 : ((int) Math.floor(src.getPosition().z)) >> 4;
        // Progress messages from the bulk render go both to the admin and to the log; the returned
        // message is sent immediately.
        String msg = map.startBulk(level, cx, cz, radius, m -> {
            src.sendSuccess(() -> Component.literal(m), false);
            LOG.info(m);
        });
        src.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    // Recipe unlocks are skipped; other advancements are reported by the last segment of their key.
    public static void advancementEarned(ServerPlayer p, String key) {
        // The static field is read once into a local. Example: "story/mine_stone" reports
        // "mine_stone" run through TradeSummary.pretty; a key with no slash gives lastIndexOf -1,
        // so the whole key is used.
        VellaNiaLinkFabric self = instance;
        if (self == null || self.runtime == null || key.startsWith("recipes/")) return;
        self.event("advancement", p, Map.of("title", TradeSummary.pretty(key.substring(key.lastIndexOf('/') + 1))));
    }

    /**
     * Builds the list that MojangBridge reports; a missing homepage contact becomes an empty
     * string.
     */
    static List<ModInfo> mods() {
        List<ModInfo> out = new ArrayList<>();
        // Mods nested inside another mod are not listed separately.
        for (ModContainer c : FabricLoader.getInstance().getAllMods()) {
            if (c.getContainingMod().isPresent()) continue;
            ModMetadata m = c.getMetadata();
            String id = m.getId();
            List<String> authors = new ArrayList<>();
            m.getAuthors().forEach(a -> authors.add(a.getName()));
            // Loader-provided entries are labelled as platform rather than mod.
            String kind = (id.equals("minecraft") || id.equals("java") || id.equals("fabricloader"))
                    ? "platform" : "mod";
            out.add(new ModInfo(id, m.getName(), m.getVersion().getFriendlyString(), m.getDescription(), authors,
                    m.getContact().get("homepage").orElse(""), kind));
        }
        return out;
    }

    // The jar this mod runs from: found through the mod container first, and through the code source second.
    private static Path runningJar() {
        // Any RuntimeException or LinkageError from the loader lookup falls back to the code
        // source; so does a container whose origin has no jar.
        try {
            Optional<ModContainer> c = FabricLoader.getInstance().getModContainer("gamevoxlink");
            if (c.isPresent()) {
                Path p = Updater.firstJar(c.get().getOrigin().getPaths());
                if (p != null) return p;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Fall through to the code source.
        }
        return Updater.jarOf(VellaNiaLinkFabric.class.getProtectionDomain().getCodeSource().getLocation());
    }

    /**
     * c2s is the serverbound play-phase payload registry and s2c the clientbound one, used only
     * while registering in onInitializeServer.
     */
    private static PayloadTypeRegistry<RegistryFriendlyByteBuf> c2s() {
        return PayloadTypeRegistry.serverboundPlay();
    }

    private static PayloadTypeRegistry<RegistryFriendlyByteBuf> s2c() {
        return PayloadTypeRegistry.clientboundPlay();
    }
}
