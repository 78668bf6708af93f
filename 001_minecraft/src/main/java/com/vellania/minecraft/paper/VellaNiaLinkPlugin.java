package com.vellania.minecraft.paper;

import com.vellania.minecraft.BuildInfo;
import com.vellania.minecraft.LinkConfig;
import com.vellania.minecraft.ModsService;
import com.vellania.minecraft.Reporter;
import com.vellania.minecraft.Updater;

import java.nio.file.Path;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The Paper (and Spigot) plugin: wires the platform-free {@link Reporter} to Bukkit and watches joins, quits, deaths and advancements. */
public final class VellaNiaLinkPlugin extends JavaPlugin implements Listener {

    private PaperBridge bridge;
    private Reporter reporter;
    private com.vellania.minecraft.TileUploader tiles;
    private MapService map;
    private com.vellania.minecraft.CommandPoller admin;
    private com.vellania.minecraft.HeadUploader heads;
    private TradeService trade;
    private com.vellania.minecraft.icons.IconUploader icons;
    private com.vellania.minecraft.profile.ProfileStore profiles;
    private com.vellania.minecraft.profile.PrivacyStore privacy;
    private com.vellania.minecraft.profile.QueryPoller queries;
    private com.vellania.minecraft.LiveSettings live;
    private CamHint camHint;
    private AccountLinks accountLinks;
    private com.vellania.minecraft.LinkCodeClient linkCodes;
    private com.vellania.minecraft.camrender.CamRenderer camRender;
    private VoiceService voice;
    private volatile com.vellania.minecraft.voice.VoiceHub voiceHub; // retuned live by applyVoiceSwitch
    private boolean chatToVellaNia;   // chat players type is sent to VellaNia (chat.to-vellania)
    private com.vellania.minecraft.Updater updater;
    private boolean chatFromVellaNia; // chat from VellaNia is shown in game (chat.from-vellania)

    @Override
    public void onEnable() {
        saveDefaultConfig();
        LinkConfig cfg = new LinkConfig(
                getConfig().getString("endpoint", ""),
                getConfig().getString("token", ""),
                getConfig().getInt("interval-seconds", 10));
        String name = getConfig().getString("server-name", "Minecraft Server");
        // Start the VellaNia-operated settings (the Minecraft channel's Settings card) from the config-file
        // defaults, so turning trade on at install still shows on in the card.
        java.util.Map<String, Object> startingPoint = new java.util.HashMap<>();
        startingPoint.put("trade.enabled", getConfig().getBoolean("trade.enabled", true));
        startingPoint.put("trade.require-nearby", getConfig().getBoolean("trade.require-nearby", true));
        // clamped to 2-500 blocks, so an extreme value in a hand-edited config doesn't get in
        startingPoint.put("trade.max-distance",
                (int) Math.max(2, Math.min(500, getConfig().getDouble("trade.max-distance", 24))));
        startingPoint.put("trade.report-to-vellania", getConfig().getBoolean("trade.report-to-vellania", true));
        startingPoint.put("profiles.heatmap", getConfig().getBoolean("profiles.heatmap", true));
        startingPoint.put("privacy.default-hidden", getConfig().getBoolean("privacy.default-hidden", false));
        startingPoint.put("voice.enabled", getConfig().getBoolean("voice.enabled", false));
        // Settings changed from VellaNia are kept in a server-data file, seeded from the values above.
        live = new com.vellania.minecraft.LiveSettings(
                getDataFolder().toPath().resolve("live-settings.json"),
                startingPoint,
                warning -> getLogger().warning(warning));
        // An operator who left the name empty gets the default rather than a blank label VellaNia shows everywhere.
        this.bridge = new PaperBridge(name == null || name.isBlank() ? "Minecraft Server" : name);
        this.reporter = new Reporter(cfg, bridge, line -> getLogger().info(line));
        this.chatToVellaNia = getConfig().getBoolean("chat.to-vellania", true);
        this.chatFromVellaNia = getConfig().getBoolean("chat.from-vellania", true);
        reporter.setChat(chatToVellaNia, chatFromVellaNia);
        // startUpdates calls reporter.setBuild and reporter.onUpdate, so it must run after the
        // reporter exists.
        startUpdates();
        CamShoot camShoot = new CamShoot(this);
        reporter.onCamRefresh(camShoot::ask);
        // Same blank-name fallback as the bridge, so both carry one name.
        accountLinks = new AccountLinks(this, name == null || name.isBlank() ? "Minecraft Server" : name);
        reporter.setModFacts(accountLinks::facts);
        reporter.onLinkOffers(accountLinks::offer);
        reporter.onGuild(accountLinks::guild);
        // The code flow behind /vellania link
        linkCodes = new com.vellania.minecraft.LinkCodeClient(cfg);
        if (!cfg.isConfigured()) {
            // One plain sentence that leads with the way out.
            getLogger().warning("Not connected to VellaNia yet. In VellaNia open the Minecraft channel, "
                    + "go to Setup, press Create plugin token, put the endpoint and token in "
                    + "plugins/VellaNiaLink/config.yml and restart.");
        }
        // Registered only after reporter and updater are set, because the handlers use both.
        getServer().getPluginManager().registerEvents(this, this);
        // Player chat is forwarded to VellaNia only when chat.to-vellania is on.
        if (chatToVellaNia) PaperChat.listen(this, reporter);
        // Every second: batch the reports, then let the sampler (which throttles itself to its
        // configured interval) record positions and play time.
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The first run is 40 ticks (2 s) after enabling, then every 20 ticks (1 s), on the
            // server thread.
            reporter.tick();
            sampleProfiles();
        }, 40L, 20L);

        // The world map is optional: it needs a configured backend to upload to and map.enabled.
        if (cfg.isConfigured() && getConfig().getBoolean("map.enabled", true)) {
            tiles = new com.vellania.minecraft.TileUploader(cfg, line -> getLogger().info(line));
            map = new MapService(this, tiles, getDataFolder().toPath().resolve("map"),
                    new MapService.Settings(clamp(getConfig().getInt("map.radius-chunks", 6), 1, 16),
                            clamp(getConfig().getInt("map.refresh-seconds", 30), 5, 3600),
                            clamp(getConfig().getInt("map.min-rerender-seconds", 300), 10, 86400)),
                    line -> getLogger().info(line));
            map.start();
            // The first upload tick comes 60 ticks (3 s) after enabling, then one every second.
            getServer().getScheduler().runTaskTimer(this, tiles::tick, 60L, 20L);
        }

        // Player heads: on by default; needs only a backend + token to have anywhere to send skins.
        if (cfg.isConfigured() && getConfig().getBoolean("heads.enabled", true)) {
            heads = new com.vellania.minecraft.HeadUploader(cfg, line -> getLogger().info(line));
            // Heads tick from 80 ticks (4 s). The skin resubmission starts at 100 ticks (5 s) and
            // repeats every 12000 ticks, which is 600 s.
            getServer().getScheduler().runTaskTimer(this, heads::tick, 80L, 20L);
            // Every ten minutes, submit the skins of everyone online again.
            getServer().getScheduler().runTaskTimer(this,
                    () -> getServer().getOnlinePlayers().forEach(this::submitSkin), 100L, 12000L);
        }

        startAdmin(cfg);
        startProfiles(cfg);
        startVoice();
        if (map != null && privacy != null) map.hiddenWhen(privacy::isHidden); // the map leaves out privacy-hidden players
        startIcons(cfg);
        startTrade();
        startCamRender(cfg);
        // Optional reminder; cam-hint.remind-days (0-365) sets how often.
        if (cfg.isConfigured() && getConfig().getBoolean("cam-hint.enabled", true)) {
            camHint = new CamHint(this,
                    clamp(getConfig().getInt("cam-hint.remind-days", 7), 0, 365));
        }
    }

    /**
     * The jar this plugin was installed as. Paper loads a remapped copy from {@code plugins/.paper-remapped/},
     * so for that copy the jar of the same name one folder up is the installed one.
     * Null when that jar isn't there.
     */
    private java.nio.file.Path installedJar() {
        java.nio.file.Path jar = getFile().toPath().toAbsolutePath();
        Path folder = jar.getParent();
        // A jar outside .paper-remapped is taken as the installed one as it is. For a remapped
        // copy the result is null, not the copy, when no jar of the same name sits one folder up.
        if (folder == null || folder.getFileName() == null || !folder.getFileName().toString().equals(".paper-remapped")) return jar;
        Path source = folder.getParent() == null ? null : folder.getParent().resolve(jar.getFileName());
        if (source != null && java.nio.file.Files.isRegularFile(source)) return source;
        return null;
    }

    /** Starts update checking from this build's info and hands offered updates to the reporter. */
    private void startUpdates() {
        String bukkit = getServer().getBukkitVersion(); // the game version is the part before the first '-'
        // For example, "1.20.4-R0.1-SNAPSHOT" gives "1.20.4". With no '-', or one at position 0,
        // the whole string is kept.
        int tag = bukkit.indexOf('-');
        BuildInfo build = BuildInfo.load(getClass(), getDescription().getVersion(), "paper",
                tag > 0 ? bukkit.substring(0, tag) : bukkit);
        updater = new Updater(build, getConfig().getBoolean("update.notify", true),
                getConfig().getBoolean("update.auto", false), this::installedJar,
                getDataFolder().toPath(), line -> getLogger().info(line));
        updater.cleanUp();
        reporter.setBuild(build);
        reporter.onUpdate(updater::offer);
        if (getConfig().getBoolean("update.auto", false)) getLogger().info(
                "Automatic updates are ON (update.auto): newer VellaNia Link jars are installed from"
                        + " releases.example and used after a restart.");
    }

    /** The remote admin actions allowed in config.yml, comma-joined, or "none: remote admin is off". */
    private String adminAllowedText() {
        return admin == null ? "none: remote admin is off" : String.join(", ", admin.allowed());
    }

    /** Sends a player's skin URL to the heads uploader, if there is one. */
    private void submitSkin(Player player) {
        if (heads == null) return;
        try {
            java.net.URL skin = player.getPlayerProfile().getTextures().getSkin();
            if (skin != null) heads.submit(player.getUniqueId().toString(), skin.toString());
        } catch (RuntimeException | NoSuchMethodError ignored) {
            // servers without the profile textures API simply send no skin
        }
    }

    /** Arms the allow-listed remote-admin taker when the config opts in. */
    private void startAdmin(LinkConfig cfg) {
        if (!getConfig().getBoolean("admin.enabled", false)) return; // the safe default: nothing listens
        java.util.Set<String> allow = new java.util.TreeSet<>();
        for (String id : getConfig().getStringList("admin.allow")) {
            // TreeSet drops duplicate entries and keeps the names sorted, so the log lines list
            // them alphabetically.
            if (com.vellania.minecraft.AdminAction.ALL.contains(id)) allow.add(id);
            else getLogger().warning("admin.allow: '" + id + "' is not an action VellaNia Link knows; ignored.");
        }
        if (allow.isEmpty()) {
            getLogger().warning("admin.enabled is on, but admin.allow is empty, so no remote admin action is possible.");
            return;
        }
        // The allow-list is still checked, and its warnings logged, before this point even when
        // there is no backend.
        if (!cfg.isConfigured()) return; // the existing not-connected warning already said what to do
        admin = new com.vellania.minecraft.CommandPoller(cfg, allow, new PaperRunner(this),
                line -> getLogger().info(line), line -> getLogger().info("[remote admin] " + line));
        admin.start();
        getLogger().info("Remote admin from VellaNia is ON for: " + String.join(", ", allow) + ".");
        // Warn about the actions that are hard to undo.
        for (String irreversible : new String[] {"console", "op", "stop"}) {
            if (allow.contains(irreversible)) getLogger().warning("Remote admin allows '" + irreversible
                    + "'. Only people in VellaNia groups you grant that ability to can use it.");
        }
    }

    /**
     * Opt-out profiles: privacy preferences and the player stats hub. The stores work locally, so a
     * not-connected server still obeys /gvprivacy; the queries from VellaNia need a connected backend.
     */
    private void startProfiles(LinkConfig cfg) {
        // Hiding someone deletes what their profile kept about them.
        privacy = new com.vellania.minecraft.profile.PrivacyStore(
                getDataFolder().toPath().resolve("privacy.json"),
                live.bool("privacy.default-hidden"),
                uuid -> { if (profiles != null) profiles.forget(uuid); });
        reporter.setHidden(privacy::isHidden); // strip hidden players from every coordinate report
        if (getConfig().getBoolean("profiles.enabled", true)) {
            // profiles is assigned only here, after the privacy store above. Its forget callback
            // reads the field at the moment a player hides, so a hide while profiles are off, or
            // before this line, deletes nothing.
            profiles = new com.vellania.minecraft.profile.ProfileStore(
                    getDataFolder().toPath().resolve("profiles"), System::currentTimeMillis, privacy::isHidden);
        }
        // Returning here also skips the live.onChange hookup below, so without a backend the
        // default-hidden and voice switches keep their startup values.
        if (!cfg.isConfigured()) return; // no backend: local-only privacy, stats kept on the host

        // Vanilla stats and advancements are per-world files; the main world's are used.
        java.nio.file.Path mainWorld = getServer().getWorlds().get(0).getWorldFolder().toPath();
        // Null when profiles.enabled is off.
        com.vellania.minecraft.profile.ProfileService service = profiles == null ? null : new com.vellania.minecraft.profile.ProfileService(
                profiles,
                mainWorld.resolve("stats"), mainWorld.resolve("advancements"),
                () -> live.bool("profiles.heatmap"),
                System::currentTimeMillis, privacy::isHidden);
        com.vellania.minecraft.SettingsService settings = new com.vellania.minecraft.SettingsService(live,
                // shown read-only: the allow-list is only set in config.yml
                () -> java.util.List.of(java.util.Map.of(
                        "label", "Remote admin actions (set in config.yml)",
                        "value", adminAllowedText())));
        // the default-hidden and voice switches take effect live when changed from VellaNia
        live.onChange((id, value) -> { if (id.equals("privacy.default-hidden")) privacy.setDefaultHidden(Boolean.TRUE.equals(value));
            else if (id.equals("voice.enabled")) applyVoiceSwitch(Boolean.TRUE.equals(value)); });
        // Item catalogue from the server's registry; each item looked at is queued for its icon.
        com.vellania.minecraft.catalog.CatalogService catalog = new com.vellania.minecraft.catalog.CatalogService(
                bridge::catalog, id -> { if (icons != null) icons.submit(id); }, System::currentTimeMillis);
        // Each ask is matched by id in this order. An id not named here is answered as a profile
        // request when profiles are on, and with null when they are off. Catalog parameters of the
        // wrong type fall back: a missing or non-text q or mod becomes "", a non-number page
        // becomes 0, and a page of 2.7 becomes 2.
        queries = new com.vellania.minecraft.profile.QueryPoller(cfg,
                (id, params) -> "mods".equals(id) ? ModsService.list(bridge) // what runs here
                : "settings".equals(id) ? settings.view() // VellaNia's operating settings
                : "setting".equals(id) ? settings.change(params) // one operating switch flipped, saved live
                : "catalog".equals(id) ? catalog.items(
                        params.get("q") instanceof String s ? s : "",
                        params.get("mod") instanceof String m ? m : "",
                        params.get("page") instanceof Number n ? n.intValue() : 0) // the item catalogue view
                : "recipes".equals(id) ? catalog.recipes(params.get("item") instanceof String item ? item : null) // one item's recipes
                : service == null ? null // profiles off here, but the asks above are still served
                : service.profile(params.get("uuid"), Boolean.TRUE.equals(params.get("heat"))),
                line -> getLogger().info(line));
        // VellaNia chat is shown in game only when chat.from-vellania is on.
        if (chatFromVellaNia) queries.onChat(m -> PaperChat.show(this, m));
        queries.start();
    }

    /**
     * Proximity voice: builds the hub from the voice switch and the whisper, normal and shout distances,
     * hands its state to the reporter and sets up the voice service behind /gvvoice.
     */
    private void startVoice() {
        // The switch comes from the live settings, which VellaNia may have changed. The three
        // distances are read from config.yml on every start.
        com.vellania.minecraft.voice.VoiceConfig voiceConfig = com.vellania.minecraft.voice.VoiceConfig.of(
                live.bool("voice.enabled"),
                getConfig().getInt("voice.whisper", 4),
                getConfig().getInt("voice.normal", 16),
                getConfig().getInt("voice.shout", 32));
        com.vellania.minecraft.voice.VoiceHub hub = new com.vellania.minecraft.voice.VoiceHub(voiceConfig,
                new com.vellania.minecraft.voice.VoiceOptOut(
                        getDataFolder().toPath().resolve("voice.json"),
                        message -> getLogger().warning(message)),
                System::currentTimeMillis);
        reporter.setVoice(hub::enabled, hub::optedOut);
        // Until this assignment, applyVoiceSwitch finds no hub and ignores a switch.
        voiceHub = hub;
        voice = new VoiceService(this, hub);
        if (voiceConfig.enabled()) getLogger().info("Proximity voice is ON (whisper " + voiceConfig.whisper()
                + ", normal " + voiceConfig.normal() + ", shout " + voiceConfig.shout() + " blocks).");
    }

    /** A flip of voice.enabled made on the VellaNia side: retune the live hub, keeping its distances, and log it. */
    private void applyVoiceSwitch(boolean on) {
        // voiceHub is volatile; reading it once keeps the null check and the reload on the same
        // hub.
        com.vellania.minecraft.voice.VoiceHub hub = voiceHub;
        if (hub == null) return;
        com.vellania.minecraft.voice.VoiceConfig current = hub.config();
        // Only the on/off switch changes here. Whisper, normal and shout come from the running
        // hub, not from config.yml again.
        hub.reload(com.vellania.minecraft.voice.VoiceConfig.of(on, current.whisper(), current.normal(), current.shout()));
        getLogger().info("Proximity voice is now " + (on ? "ON" : "OFF") + " (changed from VellaNia).");
    }

    /** {@code /gvprivacy [hide|show]}: players hide or show themselves; without an argument it tells them where they stand. */
    private boolean privacyCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can set their own privacy.");
            return true;
        }
        String id = player.getUniqueId().toString();
        // Locale.ROOT keeps "HIDE" matching "hide" under any server locale. Any other word,
        // including a typo, falls through to the status reply.
        String mode = args.length == 0 ? "status" : args[0].toLowerCase(java.util.Locale.ROOT);
        switch (mode) {
            case "hide" -> {
                // Hiding also runs the store's callback, which deletes the player's kept profile
                // data when profiles are on.
                privacy.hide(id);
                player.sendMessage("VellaNia no longer shows where you are or your profile, and the data "
                        + "kept about you here was deleted. /gvprivacy show undoes it.");
            }
            case "show" -> {
                privacy.show(id);
                player.sendMessage("VellaNia can now show where you are and your profile. "
                        + "/gvprivacy hide turns that off.");
            }
            default -> player.sendMessage(privacy.isHidden(id)
                    ? "You are hidden: VellaNia does not show where you are or your profile. /gvprivacy show to be shown."
                    : "You are visible in VellaNia: your location and profile can be seen by its members. "
                            + "/gvprivacy hide to opt out.");
        }
        return true;
    }

    /** Called every second; records a sample of the online players when the store says one is due. */
    private void sampleProfiles() {
        if (profiles == null) return; // profiles are off
        long now = System.currentTimeMillis();
        if (profiles.due(now)) profiles.sample(bridge.onlinePlayers(), now);
    }

    /** Arms the item-art uploader when a backend is configured and icons are on. */
    private void startIcons(LinkConfig cfg) {
        if (!cfg.isConfigured() || !getConfig().getBoolean("icons.enabled", true)) return; // nobody would see them
        boolean downloadable = getConfig().getBoolean("icons.download-vanilla-assets", true);
        String version = com.vellania.minecraft.icons.VanillaAssets.versionOf(getServer().getBukkitVersion());
        java.nio.file.Path serverRoot = getServer().getWorldContainer().toPath().toAbsolutePath();
        java.nio.file.Path cacheDir = getDataFolder().toPath().resolve("cache");
        // The asset pack is built only when the uploader asks for it.
        icons = new com.vellania.minecraft.icons.IconUploader(cfg, new com.vellania.minecraft.JdkHttpSender(),
                () -> com.vellania.minecraft.icons.AssetPack.of(com.vellania.minecraft.icons.IconUploader.jars(
                        serverRoot, cacheDir, version, downloadable,
                        com.vellania.minecraft.icons.VanillaAssets.mojang(),
                        line -> getLogger().info(line))),
                line -> getLogger().info(line));
    }

    /** Arms scene rendering for VellaNia cameras; without a known game version there is no asset pack to texture with. */
    private void startCamRender(LinkConfig cfg) {
        if (!cfg.isConfigured() || !getConfig().getBoolean("cam-render.enabled", true)) return;
        boolean downloadable = getConfig().getBoolean("icons.download-vanilla-assets", true);
        String version = com.vellania.minecraft.icons.VanillaAssets.versionOf(getServer().getBukkitVersion());
        java.nio.file.Path serverRoot = getServer().getWorldContainer().toPath().toAbsolutePath();
        java.nio.file.Path cacheDir = getDataFolder().toPath().resolve("cache");
        // Renders per hour are clamped to 1-120, so 0 becomes 1 and 500 becomes 120. A version
        // that versionOf could not find leaves the renderer with no asset pack supplier.
        camRender = new com.vellania.minecraft.camrender.CamRenderer(cfg, new com.vellania.minecraft.JdkHttpSender(),
                new PaperScenes(this),
                version == null ? null
                        : () -> com.vellania.minecraft.icons.AssetPack.of(com.vellania.minecraft.icons.IconUploader.jars(
                                serverRoot, cacheDir, version, downloadable,
                                com.vellania.minecraft.icons.VanillaAssets.mojang(),
                                line -> getLogger().info(line))),
                clamp(getConfig().getInt("cam-render.per-hour", 30), 1, 120),
                line -> getLogger().info(line));
        camRender.start();
        reporter.onCamRender(camRender::submit); // render requests arrive through the reporter
    }

    /** Arms {@code /trade} when the command is declared. */
    private void startTrade() {
        // getCommand returns null when plugin.yml does not declare the command. Without this
        // return, the setExecutor calls below would throw.
        if (getCommand("trade") == null) return;
        // icons::submit on a null field would throw as soon as it is evaluated, so when icons are
        // off trade gets a do-nothing consumer instead.
        this.trade = new TradeService(this, reporter, icons == null ? id -> {} : icons::submit, live);
        getCommand("trade").setExecutor(trade);
        getCommand("trade").setTabCompleter(trade);
        trade.start();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void onDisable() {
        // Each field is null when its feature was off or onEnable stopped before reaching it. map
        // closes before tiles, which it was given. reporter goes last, so its final flush follows
        // every other close.
        if (voice != null) voice.close();
        if (camRender != null) camRender.close();
        if (linkCodes != null) linkCodes.close();
        if (camHint != null) camHint.close();
        if (trade != null) trade.close();
        if (queries != null) queries.close();
        if (profiles != null) profiles.close();
        if (icons != null) icons.close();
        if (admin != null) admin.close();
        if (heads != null) heads.close();
        if (map != null) map.close();
        if (tiles != null) tiles.close();
        if (reporter != null) {
            reporter.flushOnShutdown(); // ship the last queued events before closing
            reporter.close();
        }
    }

    // Feed the reporter; it batches and the tick() above flushes.
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        org.bukkit.entity.Player player = event.getPlayer();
        reporter.event("join", player.getUniqueId().toString(), player.getName(), java.util.Map.of());
        submitSkin(player);
        // Operators are told about an available update when they join.
        if (updater != null && player.isOp()) {
            com.vellania.minecraft.Updater.Offer offer = updater.noticeFor(player.getUniqueId().toString());
            if (offer != null) PaperChat.link(player, updater.noticeText(offer), offer.url(), updater.officialUrl(offer.url()));
        }
    }

    /**
     * MONITOR handlers run after all other priorities and see the event's final state; these only
     * read it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        org.bukkit.entity.Player player = event.getPlayer();
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>(); // insertion order: world, dim, x, y, z
        org.bukkit.Location here = player.getLocation();
        // With no world, the quit is still reported, just without a location.
        if (here.getWorld() != null) {
            data.put("world", here.getWorld().getName());
            data.put("dim", PaperBridge.dimension(here.getWorld()));
            data.put("x", here.getX());
            data.put("y", here.getY());
            data.put("z", here.getZ());
        }
        reporter.event("quit", player.getUniqueId().toString(), player.getName(), data);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        org.bukkit.entity.Player player = event.getEntity();
        java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
        // the death message as the game built it
        String message = event.getDeathMessage();
        // A null or blank death message leaves the key out instead of sending an empty one.
        if (message != null && !message.isBlank()) data.put("message", message);
        org.bukkit.Location here = player.getLocation(); // where they fell
        // Unlike quit, the death location carries dim but no world name. With no world, the death
        // is still reported without one.
        if (here.getWorld() != null) {
            data.put("dim", PaperBridge.dimension(here.getWorld()));
            data.put("x", here.getX());
            data.put("y", here.getY());
            data.put("z", here.getZ());
        }
        reporter.event("death", player.getUniqueId().toString(), player.getName(), data);
    }

    /** A player finished an advancement. Recipe unlocks are advancements too but not achievements,
     *  so they are skipped. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // getKey() is the path without its namespace, so equal paths from different namespaces
        // give the same title.
        String key = event.getAdvancement().getKey().getKey(); // e.g. "story/mine_diamond"
        if (key.startsWith("recipes/")) return;
        org.bukkit.entity.Player player = event.getPlayer();
        reporter.event("advancement", player.getUniqueId().toString(), player.getName(),
                java.util.Map.of("title", humanize(key)));
    }

    /** "story/mine_diamond" -> "Mine Diamond": the game's own key, arranged for a sentence. */
    static String humanize(String key) {
        // lastIndexOf gives -1 when the key has no '/', so the +1 starts at 0 and the whole key is
        // used. For example, "adventure/kill_a_mob" gives "Kill A Mob".
        String slug = key.substring(key.lastIndexOf('/') + 1);
        StringBuilder title = new StringBuilder();
        for (String word : slug.split("_")) {
            // Doubled underscores leave empty pieces. Skipping them keeps substring(0, 1) from
            // throwing and avoids double spaces, so "a__b" gives "A B". An empty key gives "".
            if (word.isEmpty()) continue;
            if (title.length() > 0) title.append(' ');
            title.append(word.substring(0, 1).toUpperCase(java.util.Locale.ROOT)).append(word.substring(1));
        }
        return title.toString();
    }

    /**
     * Dispatches /gvprivacy, /gvvoice and /vellania by command name; otherwise handles {@code render}
     * or prints the link status.
     */
    @Override
    public boolean onCommand(org.bukkit.command.CommandSender sender, org.bukkit.command.Command cmd,
                             String label, String[] args) {
        // dispatched on the command's name, not the label typed
        if (cmd.getName().equalsIgnoreCase("gvprivacy")) return privacyCommand(sender, args);
        // When voice is null, the command still counts as handled, so Bukkit prints no usage text.
        if (cmd.getName().equalsIgnoreCase("gvvoice")) return voice == null ? true : voice.command(sender, args);
        // /vellania link <code>
        if (cmd.getName().equalsIgnoreCase("vellania")) return linkCommand(sender, args);
        // /gamevoxlink render [radius]: draw the map around this spot
        if (args.length >= 1 && args[0].equalsIgnoreCase("render")) return renderCommand(sender, args);
        com.vellania.minecraft.Reporter.Status status = reporter.status();
        if (!status.configured()) {
            sender.sendMessage("VellaNia Link: no endpoint or token in config.yml yet.");
        } else if (!status.everReported() || !status.problem().isEmpty()) {
            sender.sendMessage("VellaNia Link: not reporting. "
                    + (status.problem().isEmpty() ? "No report sent yet." : status.problem()));
        } else {
            // Whole seconds, rounded down: 2999 ms shows as 2 s.
            long ageSeconds = (System.currentTimeMillis() - status.lastReportMillis()) / 1000;
            sender.sendMessage("VellaNia Link: connected. Last report " + ageSeconds + " s ago. Events waiting: "
                    + status.queuedEvents() + ".");
        }
        sender.sendMessage(admin == null
                ? "Remote admin from VellaNia: off (see admin: in config.yml)."
                : "Remote admin from VellaNia: on for " + String.join(", ", admin.allowed()) + ".");
        if (camHint != null) {
            int[] counts = camHint.count();
            sender.sendMessage(com.vellania.minecraft.CamHints.statusLine(counts[0], counts[1]));
        }
        if (voice != null) {
            sender.sendMessage(voice.statusLine());
            String warning = voice.reportWarning(status);
            if (warning != null) sender.sendMessage(warning);
        }
        sender.sendMessage(com.vellania.minecraft.camrender.CamRenderer.statusLine(
                camRender == null ? null : camRender.stats()));
        sender.sendMessage(com.vellania.minecraft.ChatBridge.statusLine(
                chatToVellaNia, chatFromVellaNia, reporter.chatOutAsked(), reporter.queuedChat()));
        if (tiles != null) {
            // how many map tiles are still waiting to upload
            sender.sendMessage("Map: " + tiles.pending()
                    + " tiles waiting to upload. /gamevoxlink render <radius> draws the area around you.");
        }
        return true;
    }

    /**
     * {@code /vellania link <code>}: redeem a code from the Minecraft channel in VellaNia for the player
     * who types it. Only players can link themselves.
     */
    private boolean linkCommand(org.bukkit.command.CommandSender sender, String[] args) {
        if (!(sender instanceof org.bukkit.entity.Player player)) {
            sender.sendMessage("Only players can link themselves to VellaNia.");
            return true;
        }
        // At least one word must follow "link"; "/vellania link" on its own gets the usage line.
        if (args.length < 2 || !args[0].equalsIgnoreCase("link")) {
            player.sendMessage("Type /vellania link <code> with the code from the Minecraft channel in VellaNia (Cameras tab).");
            return true;
        }
        // identity is read here, on the game thread; the answer comes back from the link client's callback
        java.util.UUID who = player.getUniqueId();
        // Words after "link" are joined without spaces, so "/vellania link AB CD" sends "ABCD".
        String typed = String.join("", java.util.Arrays.copyOfRange(args, 1, args.length));
        linkCodes.link(who.toString().toLowerCase(java.util.Locale.ROOT), player.getName(), typed, line -> {
            if (!isEnabled()) return; // the answer can arrive after the plugin is disabled: nothing left to tell
            getServer().getScheduler().runTask(this, () -> { // the player may have left while the answer was in flight
                org.bukkit.entity.Player still = getServer().getPlayer(who);
                if (still != null) still.sendMessage("[VellaNia] " + line);
            });
        });
        return true;
    }

    /** {@code /gamevoxlink render [radius]}. The radius is in chunks. */
    private boolean renderCommand(org.bukkit.command.CommandSender sender, String[] args) {
        if (map == null) {
            sender.sendMessage("The map is off: it needs a configured endpoint and token, and map.enabled in config.yml.");
            return true;
        }
        // Used when no radius is typed.
        int radius = 8;
        if (args.length >= 2) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException bad) {
                sender.sendMessage("Usage: /gamevoxlink render [radius in chunks, 1-24]");
                return true;
            }
        }
        org.bukkit.World world;
        int chunkX;
        int chunkZ;
        if (sender instanceof org.bukkit.entity.Player player) {
            world = player.getWorld();
            // Arithmetic shift rounds toward negative infinity, so block -1 lands in chunk -1 and
            // block -17 in chunk -2. Dividing by 16 would put block -1 in chunk 0, next to block
            // 15.
            chunkX = player.getLocation().getBlockX() >> 4;
            chunkZ = player.getLocation().getBlockZ() >> 4;
        } else { // console: spawn is the only centre it has
            // The first world in getWorlds() is the server's main world.
            world = getServer().getWorlds().get(0);
            chunkX = world.getSpawnLocation().getBlockX() >> 4;
            chunkZ = world.getSpawnLocation().getBlockZ() >> 4;
        }
        sender.sendMessage(map.startBulk(world, chunkX, chunkZ, radius, line -> {
            sender.sendMessage(line); // progress goes to the sender and to the log
            getLogger().info(line);
        }));
        return true;
    }
}
