/*
 * Connects the link runtime to a NeoForge dedicated server. The constructor puts this object on
 * the game event bus and declares the network payloads on the mod bus. Server start then builds
 * the runtime and the map, trade, cam, scenes, link and voice helpers into fields, which the event
 * handlers, tick loop and commands read. Stopping closes those helpers and nulls the fields, so
 * handlers check for null before each use. Player join, quit, death, advancement and chat are
 * forwarded to the runtime as reports.
 */
package com.vellania.minecraft.neoforge;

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
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VellaNia Link entry point for NeoForge dedicated servers.
 */
@Mod(value = "gamevoxlink", dist = Dist.DEDICATED_SERVER)
public final class VellaNiaLinkNeoForge {

    /**
     * The logger's warn and info methods are handed to Settings, LinkRuntime and CamHints as
     * message callbacks.
     */
    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaLink");

    /**
     * Set in start and never cleared; tick uses it to list online players for the periodic skin
     * refresh.
     */
    private MinecraftServer server;
    private LinkRuntime runtime;
    private MojangMap map;
    private MojangTrade trade;
    private MojangCam cam;
    private MojangScenes scenes;
    /**
     * Volatile and read once into a local by each user, so the null check and the call see the
     * same value even if stop nulls the field in between.
     */
    private volatile MojangLink link;
    private volatile MojangVoice voice;
    /**
     * Counts only ticks where the runtime exists and is never reset, so the modulo schedules in
     * tick continue across a stop and a restart.
     */
    private int ticks;

    public VellaNiaLinkNeoForge(IEventBus modBus) {
        NeoForge.EVENT_BUS.register(this);
        // Version "1" with optional() means the channels are not required, so clients without the
        // mod can still join.
        modBus.addListener(RegisterPayloadHandlersEvent.class, e ->
            e.registrar("1").optional()
                // Client-bound payloads are only sent from here, so their
                // handlers do nothing.
                .playToClient(MojangCam.Listen.TYPE, MojangCam.Listen.CODEC, (p, c) -> {})
                .playToClient(MojangCam.Shoot.TYPE, MojangCam.Shoot.CODEC, (p, c) -> {})
                .playToClient(MojangLink.Link.TYPE, MojangLink.Link.CODEC, (p, c) -> {})
                .playToClient(MojangLink.ServerInfo.TYPE,
                    MojangLink.ServerInfo.CODEC, (p, c) -> {})
                .playToClient(MojangVoice.Voice.TYPE,
                    MojangVoice.Voice.CODEC, (p, c) -> {})
                .playToServer(MojangVoice.Range.TYPE,
                    MojangVoice.Range.CODEC, (p, c) -> {
                        // Voice is null before start and after stop; range packets arriving then
                        // are dropped.
                        MojangVoice v = voice;
                        if (v != null && c.player() instanceof ServerPlayer sp) v.onRange(sp, p);
                    })
                .playToServer(MojangLink.Hello.TYPE,
                    MojangLink.Hello.CODEC, (p, c) -> {
                        MojangLink l = link;
                        if (l != null && c.player() instanceof ServerPlayer sp) l.onHello(sp, p);
                    }));
    }

    /**
     * Fires after the world has loaded, so any event before it finds a null runtime.
     */
    @SubscribeEvent
    public void onStarted(ServerStartedEvent e) { start(e.getServer()); }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent e) { stop(); }

    @SubscribeEvent
    public void onTick(ServerTickEvent.Post e) { tick(); }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // The join report goes first, then the skin, update notice, cam and voice join hooks run
        // in that order.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        event("join", p, Map.of());
        skin(p);
        MojangChat.updateNotice(runtime, p);
        if (cam != null) cam.onJoin(p);
        MojangVoice v = voice;
        if (v != null) v.onJoin(p);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (trade != null) trade.onLogout(p);
        if (cam != null) cam.onQuit(p);
        MojangLink l = link;
        if (l != null) l.onQuit(p);
        MojangVoice v = voice;
        if (v != null) v.onQuit(p);
        // The quit report carries the player's last position; "world" and "dim" hold the same
        // dimension name. LinkedHashMap keeps the keys in insertion order.
        Map<String, Object> where = new LinkedHashMap<>();
        where.put("world", MojangBridge.dimension(Mc.level(p).dimension()));
        where.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
        where.put("x", p.getX()); where.put("y", p.getY()); where.put("z", p.getZ());
        event("quit", p, where);
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (trade != null) trade.onDeath(p);
        Map<String, Object> data = new LinkedHashMap<>();
        // The damage source builds a localized death message, and getString flattens it to plain
        // text.
        data.put("message", e.getSource().getLocalizedDeathMessage(p).getString());
        data.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
        data.put("x", p.getX()); data.put("y", p.getY()); data.put("z", p.getZ());
        event("death", p, data);
    }

    @SubscribeEvent
    public void onAdvancement(AdvancementEvent.AdvancementEarnEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || runtime == null) return;
        // Keeps only the last path segment: "story/mine_stone" becomes "mine_stone" before pretty.
        // A path with no slash gives lastIndexOf of -1, so the substring starts at 0 and the whole
        // path is used.
        String key = e.getAdvancement().id().getPath();
        // Only advancements accepted by MojangBridge.announced are reported.
        if (MojangBridge.announced(e.getAdvancement()))
            event("advancement", p, Map.of("title",
                TradeSummary.pretty(key.substring(key.lastIndexOf('/') + 1))));
    }

    /**
     * LOWEST priority makes this run after every other listener. Since the subscription does not
     * ask for cancelled events, chat cancelled earlier is not relayed.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public void onChat(ServerChatEvent e) {
        MojangChat.said(runtime, e.getPlayer(), e.getRawText());
    }

    @SuppressWarnings("unchecked")
    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent e) {
        // Each command gets a supplier instead of the object, so every run sees the current field.
        // That field is null before start and after stop.
        e.getDispatcher().register(MojangTrade.command(() -> trade));
        e.getDispatcher().register(MojangPrivacy.command(() -> runtime));
        e.getDispatcher().register(MojangLink.command(() -> runtime));
        e.getDispatcher().register(MojangVoice.command(() -> runtime));
        // The owner-only root runs the status report. "render" uses a radius of 8 chunks unless an
        // argument from 1 to 24 is given.
        e.getDispatcher().register(Commands.literal("gamevoxlink")
            .requires(Mc::isOwner)
            .executes(ctx -> {
                status(ctx.getSource());
                return 1;
            })
            .then(Commands.literal("render")
                .executes(ctx -> render(ctx.getSource(), 8))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                    .executes(ctx -> render(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "radius"))))));
    }

    private void start(MinecraftServer s) {
        server = s;
        Path dir = FMLPaths.CONFIGDIR.get();
        // Loads settings from the config directory and reports problems through LOG.warn.
        Settings settings = Settings.load(dir.resolve("gamevoxlink.properties"), LOG::warn);
        runtime = new LinkRuntime(settings,
            new MojangBridge(s, settings.serverName(), "NeoForge",
                VellaNiaLinkNeoForge::mods),
            new MojangRunner(s), dir.resolve("gamevoxlink"), LOG::info, LOG::warn);
        runtime.enableUpdates(BuildInfo.load(VellaNiaLinkNeoForge.class, "",
            "neoforge", ""), VellaNiaLinkNeoForge::runningJar);
        runtime.onChatIn(m -> MojangChat.show(s, m));
        // The runtime is started before the helpers are built, because several of them take it or
        // register callbacks on it.
        runtime.start();
        // The map exists only when the runtime reports it enabled; the render command replies with
        // a failure when it is null.
        map = runtime.mapEnabled() ? new MojangMap(s, runtime) : null;
        trade = new MojangTrade(s, runtime);
        // The channel test lets MojangCam check whether a player's client has a given payload
        // channel. Cam hints are built only when the link is configured and hints are enabled;
        // otherwise hintOn in status depends on a null hint source.
        cam = new MojangCam(s, (p, t) -> p.connection.hasChannel(t),
            settings.link().isConfigured() && settings.camHintEnabled()
                ? new CamHints(dir.resolve("gamevoxlink").resolve("cam-hint.txt"),
                    settings.camHintRemindDays(), System::currentTimeMillis, LOG::warn)
                : null);
        // Registered only once cam exists, because the method reference binds to this instance.
        runtime.onCamRefresh(cam::ask);
        scenes = new MojangScenes(s);
        runtime.enableCamRender(scenes);
        MojangLink l = new MojangLink(s, (p, t) -> p.connection.hasChannel(t),
            settings.serverName());
        runtime.setModFacts(l::facts);
        runtime.onLinkOffers(l::offer);
        runtime.onGuild(l::onGuild);
        // Published after its facts, offers and guild hooks are wired, so a Hello packet only ever
        // reaches a fully set-up link.
        link = l;
        voice = new MojangVoice(s, runtime.voice(),
            (p, t) -> p.connection.hasChannel(t));
    }

    private void stop() {
        // Helpers are closed and cleared before the runtime is shut down, so they still have a
        // live runtime while closing.
        if (voice != null) { voice.close(); voice = null; }
        if (link != null) { link.close(); link = null; }
        if (cam != null) { cam.close(); cam = null; }
        if (scenes != null) { scenes.close(); scenes = null; }
        if (trade != null) { trade.close(); trade = null; }
        if (runtime != null) { runtime.shutdown(); runtime = null; }
    }

    /**
     * Runs after every server tick. Map, scenes and voice tick every time, trade every 5th tick,
     * runtime and cam every 20th, and skins are resent every 12,000th.
     */
    private void tick() {
        if (runtime == null) return;
        if (map != null) map.tick();
        if (scenes != null) scenes.tick();
        if (voice != null) voice.tick();
        // The counter rises before the checks, so the first runtime tick falls on count 20; at 20
        // ticks per second that is once a second, and 12,000 ticks is ten minutes.
        ticks++;
        if (trade != null && ticks % 5 == 0) trade.tick();
        if (ticks % 20 == 0) {
            runtime.tick();
            if (cam != null) cam.tick();
        }
        if (ticks % 12_000 == 0) server.getPlayerList().getPlayers().forEach(this::skin);
    }

    private void event(String type, ServerPlayer p, Map<String, Object> data) {
        // Reports are keyed by the player's UUID string, with the display name from Mc.name
        // alongside.
        if (runtime != null) runtime.event(type, p.getUUID().toString(), Mc.name(p), data);
    }

    private void skin(ServerPlayer p) {
        if (runtime == null) return;
        // Sends only the first texture property that yields a skin URL; properties without one are
        // skipped.
        for (com.mojang.authlib.properties.Property prop : Mc.textures(p)) {
            String url = SkinTextures.skinUrl(prop.value());
            if (url != null) {
                runtime.skin(p.getUUID().toString(), url);
                return;
            }
        }
    }

    private void status(CommandSourceStack src) {
        if (runtime == null) {
            src.sendSuccess(() -> Component.literal("VellaNia Link is not running."), false);
            return;
        }
        Reporter.Status s = runtime.status();
        String line;
        // Three outcomes: not configured; reported with no problem; or a problem, or no report
        // sent yet.
        if (!s.configured()) {
            line = "VellaNia Link: no endpoint or token in config/gamevoxlink.properties yet.";
        } else if (s.everReported() && s.problem().isEmpty()) {
            // Age uses integer division, so a report 4,500 ms ago shows as "4 s ago".
            line = "VellaNia Link: connected. Last report "
                + (System.currentTimeMillis() - s.lastReportMillis()) / 1000
                + " s ago. Events waiting: " + s.queuedEvents() + ".";
        } else {
            line = "VellaNia Link: not reporting. "
                + (s.problem().isEmpty() ? "No report sent yet." : s.problem());
        }
        src.sendSuccess(() -> Component.literal(line), false);
        src.sendSuccess(() -> Component.literal(runtime.adminAllowed().isEmpty()
            ? "Remote admin from VellaNia: off."
            : "Remote admin from VellaNia: on for "
                + String.join(", ", runtime.adminAllowed()) + "."), false);
        if (cam != null && cam.hintOn()) {
            // Holds the two counts that CamHints.statusLine formats.
            int[] c = cam.count();
            src.sendSuccess(() -> Component.literal(CamHints.statusLine(c[0], c[1])), false);
        }
        String voiceLine = MojangVoice.statusLine(runtime.voice());
        src.sendSuccess(() -> Component.literal(voiceLine), false);
        String voiceWarning = MojangVoice.reportWarning(runtime);
        if (voiceWarning != null) {
            src.sendSuccess(() -> Component.literal(voiceWarning), false);
        }

        String camRender = CamRenderer.statusLine(runtime.camRenderStats());
        src.sendSuccess(() -> Component.literal(camRender), false);
        String chatLine = runtime.chatStatusLine();
        src.sendSuccess(() -> Component.literal(chatLine), false);
        src.sendSuccess(() -> Component.literal("Map: "
            + runtime.pendingTiles() + " tiles waiting to upload."), false);
    }

    private int render(CommandSourceStack src, int radius) {
        if (map == null) {
            src.sendFailure(Component.literal(
                "The map is off: it needs a configured endpoint and token, and map.enabled=true."));
            return 0;
        }
        ServerLevel level = src.getLevel();
        // Floor then shift right by 4 gives the chunk index, and the arithmetic shift keeps
        // negative chunks right: x = 37.2 gives 37 >> 4 = 2, and x = -0.5 gives -1 >> 4 = -1. A
        // source with no position uses chunk 0.
        int cx = src.getPosition() == null
            ? 0 : (int) Math.floor(src.getPosition().x) >> 4;
        int cz = src.getPosition() == null
            ? 0 : (int) Math.floor(src.getPosition().z) >> 4;
        // The callback relays each progress message to the command source and the log. The
        // returned message is the immediate reply.
        String msg = map.startBulk(level, cx, cz, radius,
            m -> {
                src.sendSuccess(() -> Component.literal(m), false);
                LOG.info(m);
            });
        src.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /** The jar VellaNia Link is running from, or null if it cannot be found. */
    private static Path runningJar() {
        try {
            // First asks the loader for this mod's file by id, letting Updater.firstJar pick a jar
            // from its path.
            net.neoforged.neoforgespi.language.IModFileInfo f =
                net.neoforged.fml.ModList.get().getModFileById("gamevoxlink");
            if (f != null) {
                Path p = Updater.firstJar(java.util.List.of(f.getFile().getFilePath()));
                if (p != null) return p;
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            // Falls back to the location this class was loaded from; null results if that lookup
            // also throws.
            return Updater.jarOf(VellaNiaLinkNeoForge.class
                .getProtectionDomain().getCodeSource().getLocation());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Installed mods, read from the loader's own metadata. */
    static List<ModInfo> mods() {
        List<ModInfo> out = new java.util.ArrayList<>();
        for (net.neoforged.neoforgespi.language.IModInfo info
                : net.neoforged.fml.ModList.get().getMods()) {
            String id = info.getModId();
            // A mod with no URL gets an empty string.
            String url = info.getModURL()
                .map(Object::toString).orElse("");
            List<String> authors = new java.util.ArrayList<>();
            try {
                // For example "[a, b]" loses its brackets and splits into "a" and "b", while a
                // single "a" stays one entry. If reading the config throws, the mod is listed with
                // no authors.
                info.getConfig().getConfigElement("authors").ifPresent(a ->
                    // Authors may be one name or a list: strip list brackets
                    // and split on commas.
                    {
                        for (String s : String.valueOf(a)
                                .replaceAll("^\\[|\\]$", "").split(","))
                            authors.add(s.trim());
                    });
            } catch (RuntimeException ignored) {
            }
            // Only "minecraft" and "neoforge" are marked as platform; every other id is a mod.
            String kind = !id.equals("minecraft") && !id.equals("neoforge")
                ? "mod" : "platform";
            out.add(new ModInfo(id, info.getDisplayName(), String.valueOf(info.getVersion()),
                info.getDescription(), authors, url, kind));
        }
        return out;
    }
}
