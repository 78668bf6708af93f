package com.vellania.minecraft;

import com.vellania.minecraft.camrender.CamRenderer;
import com.vellania.minecraft.camrender.SceneSource;
import com.vellania.minecraft.catalog.CatalogService;
import com.vellania.minecraft.icons.AssetPack;
import com.vellania.minecraft.icons.IconUploader;
import com.vellania.minecraft.icons.VanillaAssets;
import com.vellania.minecraft.profile.PrivacyStore;
import com.vellania.minecraft.profile.ProfileService;
import com.vellania.minecraft.profile.ProfileStore;
import com.vellania.minecraft.profile.QueryPoller;
import com.vellania.minecraft.voice.VoiceConfig;
import com.vellania.minecraft.voice.VoiceHub;
import com.vellania.minecraft.voice.VoiceOptOut;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The started plugin, minus the platform: wires upload, map, polling, and the live
 * settings from the config, and offers the few things the platform entry points
 * need.
 */
public final class LinkRuntime implements AutoCloseable {

    /**
     * The settings as read from the config file at startup; a later edit to the file needs a
     * restart to reach this runtime.
     */
    private final Settings settings;
    private final Reporter reporter;
    private final TileUploader tiles;
    private final MapWorker map;
    private final HeadUploader heads;
    private final CommandPoller admin;
    private final PlatformBridge bridge;
    private final ProfileStore profileStore;
    private final QueryPoller queries;
    private final CatalogService catalog;
    private final LiveSettings live;
    private final PrivacyStore privacy;
    private final IconUploader icons;
    private final LinkCodeClient linkCodes;
    private final Path dataDir;
    private final Consumer<String> info;
    /**
     * Set once by enableCamRender, possibly from another thread than the one reading the stats,
     * hence volatile.
     */
    private volatile CamRenderer camRenderer;
    private final VoiceHub voice;
    /**
     * Null until enableUpdates runs; volatile so callers on other threads see the updater once it
     * is set.
     */
    private volatile Updater updater;

    public LinkRuntime(Settings settings, PlatformBridge bridge,
                       CommandPoller.Runner adminRunner, Path dataDir,
                       Consumer<String> info, Consumer<String> warn) {
        this.settings = settings;
        this.bridge = bridge;
        this.dataDir = dataDir;
        this.info = info;
        LinkConfig cfg = settings.link();
        this.reporter = new Reporter(cfg, bridge, info);
        reporter.setChat(settings.chatToVellaNia(), settings.chatFromVellaNia());
        this.linkCodes = new LinkCodeClient(cfg);
        // Every part that talks to VellaNia (tiles, heads, admin, queries, icons) is built only
        // when this is true; the rest still works offline.
        boolean ready = cfg.isConfigured();
        if (!ready) {
            warn.accept("Not connected to VellaNia yet. In VellaNia open the Minecraft channel, go to Setup, "
                    + "press Create plugin token, put the endpoint and token in the config file and restart.");
        }
        this.tiles = ready && settings.mapEnabled() ? new TileUploader(cfg, info) : null;
        // The map has nowhere to send tiles without the uploader, so it exists exactly when tiles
        // does.
        this.map = tiles == null ? null : new MapWorker(dataDir.resolve("map"), tiles, info);
        this.heads = ready && settings.headsEnabled() ? new HeadUploader(cfg, info) : null;
        CommandPoller poller = null;
        if (ready && settings.adminEnabled()) {
            // With an empty allow list the poller would accept nothing, so it is not built at all.
            if (settings.adminAllow().isEmpty()) {
                warn.accept("admin.enabled is on, but admin.allow is empty, so no remote admin action is possible.");
            } else {
                poller = new CommandPoller(cfg, settings.adminAllow(), adminRunner, info,
                        line -> info.accept("[remote admin] " + line));
                info.accept("Remote admin from VellaNia is ON for: "
                        + String.join(", ", settings.adminAllow()) + ".");
                // Only a warning; these actions stay allowed if listed.
                for (String risky : new String[] {"console", "op", "stop"}) {
                    if (settings.adminAllow().contains(risky)) {
                        warn.accept("Remote admin allows '" + risky + "'. Only people in VellaNia groups you "
                                + "grant that ability to can use it.");
                    }
                }
            }
        }
        this.admin = poller;
        // The live settings the panel may change, seeded with the config file's own
        // values. Changes are stored in the plugin's own file, never in the config file.
        Map<String, Object> startingPoint = new HashMap<>();
        startingPoint.put("trade.enabled", settings.tradeEnabled());
        startingPoint.put("trade.require-nearby", settings.tradeRequireNearby());
        startingPoint.put("trade.max-distance", settings.tradeMaxDistance());
        startingPoint.put("trade.report-to-vellania", settings.tradeReport());
        startingPoint.put("profiles.heatmap", settings.profilesHeatmap());
        startingPoint.put("privacy.default-hidden", settings.privacyDefaultHidden());
        startingPoint.put("voice.enabled", settings.voice().enabled());
        this.live = new LiveSettings(dataDir.resolve("live-settings.json"), startingPoint, warn);
        // The privacy store is built before the profile store, but needs to tell it to forget
        // players. The array lets the callback reach a store assigned later. Until then, or with
        // profiles off, forget does nothing.
        ProfileStore[] storeRef = new ProfileStore[1];
        this.privacy = new PrivacyStore(dataDir.resolve("privacy.json"),
                live.bool("privacy.default-hidden"), uuid -> {
                    if (storeRef[0] != null) storeRef[0].forget(uuid);
                });
        reporter.setHidden(privacy::isHidden);
        // Starts from the live value, so a panel change saved in an earlier run wins over the
        // config file's voice.enabled.
        VoiceConfig vc = withVoice(settings.voice(), live.bool("voice.enabled"));
        this.voice = new VoiceHub(vc,
                new VoiceOptOut(dataDir.resolve("voice.json"), warn),
                System::currentTimeMillis);
        reporter.setVoice(voice::enabled, voice::optedOut);
        if (vc.enabled()) {
            info.accept("Proximity voice is ON (whisper " + vc.whisper()
                    + ", normal " + vc.normal() + ", shout " + vc.shout()
                    + " blocks).");
        }
        // A change made in VellaNia takes effect at once.
        live.onChange((key, value) -> {
            if (key.equals("privacy.default-hidden")) {
                privacy.setDefaultHidden(Boolean.TRUE.equals(value));
            } else if (key.equals("voice.enabled")) {
                // Only the on/off flag comes from the panel; whisper, normal and shout distances
                // always stay the config file's.
                voice.reload(withVoice(settings.voice(), Boolean.TRUE.equals(value)));
                info.accept("Proximity voice is now " + (Boolean.TRUE.equals(value) ? "ON" : "OFF")
                        + " (changed from VellaNia).");
            }
        });
        ProfileStore store = settings.profilesEnabled()
                ? new ProfileStore(dataDir.resolve("profiles"), System::currentTimeMillis, privacy::isHidden) : null;
        storeRef[0] = store;
        this.profileStore = store;
        // Built even when not configured; picture requests then go to itemPicture, which drops
        // them while icons is null.
        this.catalog = new CatalogService(bridge::catalog,
                this::itemPicture, System::currentTimeMillis);
        if (ready) {
            ProfileService profiles = store == null ? null : new ProfileService(
                    store, bridge.statsDir(), bridge.advancementsDir(),
                    () -> live.bool("profiles.heatmap"), System::currentTimeMillis,
                    privacy::isHidden);
            SettingsService settingsService = new SettingsService(live, () -> adminFacts());
            // Any kind not matched below is treated as a profile lookup.
            this.queries = new QueryPoller(cfg, (kind, args) -> {
                if ("mods".equals(kind)) return ModsService.list(bridge);
                if ("settings".equals(kind)) return settingsService.view();
                if ("setting".equals(kind)) return settingsService.change(args);
                if ("catalog".equals(kind)) {
                    // Missing or wrongly typed arguments fall back to an empty search, no mod
                    // filter and page 0.
                    return catalog.items(args.get("q") instanceof String q ? q : "",
                            args.get("mod") instanceof String m ? m : "",
                            args.get("page") instanceof Number n ? n.intValue() : 0);
                }
                if ("recipes".equals(kind)) return catalog.recipes(args.get("item") instanceof String item ? item : null);
                // Null when profiles are off; the heat map is included only when the request's
                // heat is exactly true.
                return profiles == null ? null
                        : profiles.profile(args.get("uuid"), Boolean.TRUE.equals(args.get("heat")));
            }, info);
        } else {
            this.queries = null;
        }
        // Item pictures come from the jars in the server's own folder. The jars are
        // listed when the pack is first needed, not when this is built.
        if (ready && settings.iconsEnabled()) {
            Path root = bridge.serverDir();
            String version = VanillaAssets.versionOf(bridge.minecraftVersion());
            // Without a server folder or a recognised Minecraft version there is nothing to read
            // pictures from, so icons stay off.
            this.icons = root == null || version == null ? null
                    : new IconUploader(cfg, new JdkHttpSender(),
                            () -> AssetPack.of(IconUploader.jars(root, dataDir.resolve("cache"),
                                    version, settings.iconsDownloadVanilla(),
                                    VanillaAssets.mojang(), info)),
                            info);
        } else {
            this.icons = null;
        }
    }

    /** Start the background workers. */
    public void start() {
        // Only workers built in the constructor are started; the uploaders run from tick()
        // instead.
        if (map != null) map.start();
        if (queries != null) queries.start();
        if (admin != null) admin.start();
    }

    /**
     * Start the camera renderer with the platform's scene reader. Does nothing when
     * it already runs, the link is not configured, or camera rendering is off.
     */
    public void enableCamRender(SceneSource scenes) {
        LinkConfig cfg = settings.link();
        // Returns early on a second call, so at most one renderer is kept per runtime once one is
        // running.
        if (camRenderer != null || !cfg.isConfigured() || !settings.camRenderEnabled()) return;
        Path root = bridge.serverDir();
        String version = VanillaAssets.versionOf(bridge.minecraftVersion());
        IconUploader.Packs packs = root == null || version == null ? null
                : () -> AssetPack.of(IconUploader.jars(root, dataDir.resolve("cache"), version,
                        settings.iconsDownloadVanilla(), VanillaAssets.mojang(), info));
        CamRenderer r = new CamRenderer(cfg, new JdkHttpSender(), scenes, packs,
                settings.camRenderPerHour(), info);
        r.start();
        this.camRenderer = r;
        // The reporter is given the submit hook only after the renderer has started.
        reporter.onCamRender(r::submit);
    }

    /** The camera renderer's stats; null when it is not running. */
    public CamRenderer.Stats camRenderStats() {
        // A local copy, so the null check and the stats call see the same renderer.
        CamRenderer r = camRenderer;
        return r == null ? null : r.stats();
    }

    public VoiceHub voice() { return voice; }

    public PrivacyStore privacy() { return privacy; }

    /** Queue an item's picture for upload; no-op when item icons are off. */
    public void itemPicture(String itemId) {
        if (icons != null) icons.submit(itemId);
    }

    public Settings settings() { return settings; }

    /** True when this server draws and uploads maps, i.e. the map tile path is live. */
    public boolean mapEnabled() {
        return map != null;
    }

    /** Tick the reporter, the profile sampler and the uploaders. */
    public void tick() {
        reporter.tick();
        if (profileStore != null) {
            long now = System.currentTimeMillis();
            // The store decides the sampling interval; tick only asks whether a sample is due.
            if (profileStore.due(now)) profileStore.sample(bridge.onlinePlayers(), now);
        }
        if (tiles != null) tiles.tick();
        if (heads != null) heads.tick();
    }

    /** Queue one presence/lifecycle event for the next report. */
    public void event(String type, String uuid, String name, Map<String, Object> data) {
        reporter.event(type, uuid, name, data);
    }

    /** Queue a chat line written in game for VellaNia. */
    public void chat(String uuid, String name, String text) {
        reporter.chat(uuid, name, text);
    }

    /** Hand chat written in VellaNia to the host server's own chat, when opted in. */
    public void onChatIn(Consumer<ChatBridge.Incoming> handler) {
        // Without queries there is no channel for incoming chat, so the handler is simply not
        // registered.
        if (queries != null && settings.chatFromVellaNia()) queries.onChat(handler);
    }

    /** Set up the updater and let the reporter pass on offered builds. */
    public void enableUpdates(BuildInfo build, Supplier<Path> runningJar) {
        Updater u = new Updater(build, settings.updateNotify(), settings.updateAuto(),
                runningJar, dataDir, info);
        // Runs before the updater is published or offered any build.
        u.cleanUp();
        this.updater = u;
        reporter.setBuild(build);
        reporter.onUpdate(u::offer);
        if (settings.updateAuto()) {
            info.accept("Automatic updates are ON (update.auto): newer VellaNia Link jars are installed "
                    + "from releases.example and used after a restart.");
        }
    }

    /** The running updater, or null when this runtime never enabled it. */
    public Updater updater() { return updater; }

    /** One line describing the chat bridge's settings and state. */
    public String chatStatusLine() {
        return ChatBridge.statusLine(settings.chatToVellaNia(), settings.chatFromVellaNia(),
                reporter.chatOutAsked(), reporter.queuedChat());
    }

    public void skin(String uuid, String address) {
        if (heads != null) heads.submit(uuid, address);
    }

    /** Offer one rendered chunk to the map; false when the map is off or did not take it. */
    public boolean chunk(String dim, int cx, int cz, int[] argb) {
        // Short-circuits, so offer is never called while the map is off.
        return map != null && map.offer(dim, cx, cz, argb);
    }

    /** Register a handler for camera refreshes. */
    public void onCamRefresh(Consumer<List<CamRefresh>> handler) {
        reporter.onCamRefresh(handler);
    }

    /** Register a handler for Link offers. */
    public void onLinkOffers(Consumer<List<LinkOffer>> handler) {
        reporter.onLinkOffers(handler);
    }

    /** Register a handler for guild updates. */
    public void onGuild(Consumer<String> handler) {
        reporter.onGuild(handler);
    }

    /** This server's guild in VellaNia. */
    public String guild() { return reporter.guild(); }

    /** Register the GameLink mod-presence factory. */
    public void setModFacts(Function<PlayerInfo, ModPresence.Facts> facts) {
        reporter.setModFacts(facts);
    }

    /** Link a player with a one-time code typed in game; the outcome reaches reply. */
    public void linkWithCode(String uuid, String name, String typed, Consumer<String> reply) {
        linkCodes.link(uuid, name, typed, reply);
    }

    public Reporter.Status status() {
        return reporter.status();
    }

    public int pendingTiles() { return tiles == null ? 0 : tiles.pending(); }

    /** The settings the panel may change. */
    public LiveSettings live() { return live; }

    /** The remote-admin facts shown read-only in the panel. */
    private List<Map<String, String>> adminFacts() {
        List<Map<String, String>> out = new ArrayList<>();
        out.add(Map.of("label", "Remote admin actions (set in the config file)",
                "value", adminAllowed().isEmpty() ? "none: remote admin is off"
                        : String.join(", ", adminAllowed())));
        return out;
    }

    /** The remote-admin actions present in the config file; empty when not set up. */
    public Set<String> adminAllowed() {
        return admin == null ? Set.of() : admin.allowed();
    }

    /** Graceful shutdown: stop the pollers and profile store, flush the report, then release. */
    public void shutdown() {
        // Pollers stop first so no new remote work arrives during shutdown. The report is flushed
        // before close() releases the reporter. close() alone skips the pollers, the profile
        // store, the flush and the map.
        if (admin != null) admin.close();
        if (queries != null) queries.close();
        if (profileStore != null) profileStore.close();
        reporter.flushOnShutdown();
        if (map != null) map.close();
        close();
    }

    @Override
    public void close() {
        if (camRenderer != null) camRenderer.close();
        reporter.close();
        linkCodes.close();
        if (tiles != null) tiles.close();
        if (heads != null) heads.close();
        if (icons != null) icons.close();
    }

    /** The voice config with its enable flag replaced. */
    static VoiceConfig withVoice(VoiceConfig c, boolean on) {
        // Keeps the three distances and replaces only the enabled flag.
        return VoiceConfig.of(on, c.whisper(), c.normal(), c.shout());
    }
}
