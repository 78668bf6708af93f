package com.vellania.minecraft.cam.client;

import com.vellania.minecraft.ClientHello;
import com.vellania.minecraft.JdkHttpSender;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.LinkOffer;
import com.vellania.minecraft.cam.CamConfig;
import com.vellania.minecraft.cam.CamLink;
import com.vellania.minecraft.cam.CamView;
import com.vellania.minecraft.cam.GatewayClient;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client-side feature: timed screenshots of saved views, linking with the VellaNia app,
 * the server badge and the proximity voice.
 *
 * <p>Every setting is reachable without a file: the pause-menu button, a keybind, and the
 * slash commands.
 */
public final class CamClient {

    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaCam");

    /** Prefix every chat line this mod prints, so it is obvious who spoke. */
    public static final String PREFIX = "[VellaNia GameLink] ";

    private static Minecraft mc() { return Minecraft.getInstance(); }

    private final CamCapture capture = new CamCapture();
    private final JdkHttpSender http = new JdkHttpSender();

    /** Uploads run here, never on the game thread, so a slow server cannot stutter the game. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaCam-upload");
        t.setDaemon(true);
        return t;
    });

    private final KeyMapping openKey = Cv.openKey();

    final CamConfig config;
    private boolean openScreenNext;

    /** Views waiting to be taken this round, in order. */
    private final ArrayDeque<String> queue = new ArrayDeque<>();

    /**
     * When a server last asked for each view, in milliseconds since the epoch.
     */
    private final Map<String, Long> lastAsked = new HashMap<>();

    /** How recently the same view may be taken again when the server asks for it. */
    private static final long ASK_GAP_MS = 30 * 1000L;

    /**
     * True when the current round came from /gvcam shoot; only then are skips told in chat.
     */
    private boolean manualRound;

    /** Ticks until the next round of the timer. */
    private int ticksToNext;

    /** Last failure we told the player about, so a dead network says one thing, not a stream. */
    private volatile String lastError = "";

    /** True while waiting on the app's pairing answer, so two requests cannot race. */
    private final AtomicBoolean pairing = new AtomicBoolean();

    /** Advertised with the hello; empty when the loader does not say. */
    private final String modVersion;

    /** One write to the game socket (the loader's channel). */
    private volatile Predicate<String> helloSender;

    /**
     * Hello tries left, and ticks since the last one. The first send can race the server's
     * channel registration, so it is sent a few times until one goes through.
     */
    private int helloTries;
    private int helloTicks;
    /** True for /gvcam account, false for the automatic world-join hello. */
    private boolean helloAsk;

    /** Set when the player asked for this themselves (/gvcam account); link answers are then always reported. */
    private volatile long forceUntil;
    /** Guards {@link #linkWithApp}: one link request is waiting on one answer, however many arrive. */
    private final AtomicBoolean linking = new AtomicBoolean();
    /** Link answers are waited for off the game thread, which must keep rendering. */
    private final ExecutorService linker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaCam-link");
        t.setDaemon(true);
        return t;
    });

    /** How many hellos to send after joining, one a second. */
    private static final int HELLO_TRIES = 30;

    /** The server badge's lookups run on their own thread. */
    private final ExecutorService serverLookups = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaCam-server");
        t.setDaemon(true);
        return t;
    });
    final ServerBadge badge = new ServerBadge(serverLookups,
        (token, guild) -> GatewayClient.serverInfo(http, token, guild), capture::busy);

    /** How long after /gvcam account a link offer counts as asked for by the player. */
    private static final long ASK_FORCE_MS = 120000L;

    /** The proximity voice. */
    final CamVoice voice;

    public CamClient(Path configFile) {
        this(configFile, "");
    }

    public CamClient(Path configFile, String modVersion) {
        config = CamConfig.load(configFile);
        // A null version is stored as empty, so the hello always has a string.
        this.modVersion = modVersion == null ? "" : modVersion;
        voice = new CamVoice(config, http, this::say);
    }

    /** The loader installs the one write the voice needs to send its range. */
    public void setVoiceRangeSender(Predicate<String> sender) {
        voice.setRangeSender(sender);
    }

    /** The voice-range keybind to register. */
    public KeyMapping voiceRangeKey() {
        return voice.rangeKey();
    }

    /** Voice positions from the server. */
    public void onVoice(String json) {
        // Payloads over 32767 characters are dropped unparsed.
        if (json != null && json.length() <= 32767) voice.onPayload(json);
    }

    void voiceCommand(String arg) {
        if (Cv.serverCommand("gvvoice " + arg)) {
            // What /gvvoice says back is not shown here, so say what was done instead.
            lastMessage = arg.equals("off") ? "Turning proximity voice off for you..." : "Turning proximity voice on for you...";
        }
    }

    public void setHelloSender(Predicate<String> sender) {
        helloSender = sender;
    }

    /** The key that opens the VellaNia screen. */
    public KeyMapping openKey() {
        return openKey;
    }

    /** Puts the category factory on the plain string id before any key is made. */
    public static void plainKeyCategory() {
        Cv.categoryFactory = KeyMapping.Category::new;
    }

    /**
     * This mod's category for its key rows, shared with the voice key so they sit together in the Controls list.
     */
    public KeyMapping.Category keyCategory() {
        return Cv.category();
    }

    public void onClientTick() {
        // However many presses arrive in one tick, requestScreen only sets a flag, so at most one
        // screen opens in the tick() call just below.
        while (openKey.consumeClick()) { // each press of the open key is one screen
            if (Cv.screen() == null && mc().level != null) requestScreen();
        }
        tick();
    }

    /** The server asking for a fresh picture of one saved view. */
    public void onShootRequest(String view) {
        if (mc().level == null || mc().player == null) return;
        // A stranger's server cannot aim this player's camera.
        if (!config.isFor(serverAddress()) || config.view(view) == null) return;

        long now = System.currentTimeMillis();
        Long last = lastAsked.get(view);
        // A request within 30 seconds of the last one for the same view is dropped. The time is
        // stored before the queue check, so a request for a view already waiting still restarts
        // the 30-second gap.
        if (last != null && now - last < ASK_GAP_MS) return; // reframe storms stop here
        lastAsked.put(view, now);
        if (!queue.contains(view)) queue.add(view);
        LOG.info("VellaNia asked for a new picture of {}", view);
    }

    /**
     * A server relaying a VellaNia link request. The guild id and nonce are validated before
     * they are used, because they are handed to a local app. Best-effort: if the app is not
     * up or nobody answers, nothing happens.
     */
    public void onLinkOffer(String json) {
        // Offers over 512 characters, or offers arriving with no player, are dropped before
        // parsing.
        if (mc().player == null || json == null || json.length() > 512) return;
        Object parsed;
        try {
            parsed = JsonParser.parse(json);
        } catch (IllegalArgumentException ex) {
            return;
        }
        // A missing field, a wrong type or a pattern mismatch ends here silently. The server name
        // is optional.
        if (!(parsed instanceof Map<?, ?> m)
                || !(m.get("guild") instanceof String guild)
                || !(m.get("nonce") instanceof String nonce)
                || !LinkOffer.GUILD.matcher(guild).matches() || !LinkOffer.NONCE.matcher(nonce).matches()) return;
        String serverName = m.get("server") instanceof String n ? n : "";
        // A longer name is cut to its first 64 characters.
        if (serverName.length() > 64) serverName = serverName.substring(0, 64);

        // The window is read once and cleared before the lock check, so only the first link offer
        // after /gvcam account counts as asked for. An offer dropped because a link is already
        // running still uses it up.
        boolean force = System.currentTimeMillis() < forceUntil;
        forceUntil = 0;
        // One request at a time.
        if (!linking.compareAndSet(false, true)) return;
        String server = serverAddress();
        String me = mc().player.getUUID().toString();
        String name = Cv.profileName(mc().player);
        String gwToken = config.gatewayToken();

        // Built on the game thread, so the worker only does IO.
        Map<String, Object> pair = (!config.linked() && server != null) ? GatewayClient.pairRequest(server) : null;
        String sn = serverName;
        try {
            linker.submit(() -> {
                try { linkWithApp(guild, nonce, sn, server, me, name, gwToken, pair, force); }
                finally { linking.set(false); }
            });
        } catch (RejectedExecutionException e) {
            linking.set(false); // the link lock must not strand if the executor is already gone
        }
    }

    /** Runs on the linker thread: the long poll and the chat line must not stall the game tick. */
    private void linkWithApp(String guild, String nonce, String serverName, String server,
                             String me, String name, String token,
                             Map<String, Object> pair, boolean force) {
        if (!GatewayClient.available(http)) {
            LOG.info("Link request from the server, but the VellaNia app did not answer");
            if (force) say("The VellaNia app did not answer. Open it (signed in) on this computer, and turn on Game connections in its Game add-ons settings.");
            return;
        }
        // A stored token the app refuses with 401 gets one retry without it.
        GatewayClient.LinkStarted s = GatewayClient.startLink(http, token, guild, nonce, serverName, server, me, name, force, pair);
        // The retry happens only when the app answered 401 to a non-empty stored token. It sends
        // an empty token and no pair request.
        if (s.linkId() == null && s.status() == 401 && !token.isEmpty()) {
            s = GatewayClient.startLink(http, "", guild, nonce, serverName, server, me, name, force, null);
        }
        if (s.linkId() == null) {
            LOG.info("VellaNia did not take the link request: {}", s.message());
            if (force) say("Could not ask VellaNia: " + s.message());
            return;
        }
        // The app holds this until somebody clicks.
        long until = System.currentTimeMillis() + 150_000L;
        while (System.currentTimeMillis() < until) {
            GatewayClient.LinkPoll p = GatewayClient.pollLink(http, s.linkId());
            switch (p.status()) {
                case "linked": {
                    // Without a token or a server address nothing is stored, but the link is still
                    // reported as done.
                    if (p.token() != null && server != null) {
                        config.linkGateway(p.token(), server);
                        // A failed save leaves the link in memory for this session only.
                        try { config.save(); }
                        catch (IOException e) { say("Allowed, but the setting could not be saved (" + e.getClass().getSimpleName() + ")."); }
                    }
                    // Speak when something changed, or when the player asked.
                    if (p.prompted() || force) say("Linked to " + (p.displayName().isEmpty() ? "your VellaNia account" : p.displayName()) + " in VellaNia.");
                    // This line follows every link that brought a token, whether or not the line
                    // above was said.
                    if (p.token() != null) say("Screenshots are allowed too. Stand where you want one taken and type /gvcam home.");
                    LOG.info("Linked this player in VellaNia{}", p.prompted() ? "" : " (already linked, refreshed)");
                    return;
                }
                case "declined":
                    if (p.prompted() || force) say("Not linked. Type /gvcam account if you change your mind.");
                    return;
                case "expired":
                    if (p.prompted() || force) say("No answer in VellaNia in time. Type /gvcam account to be asked again.");
                    return;
                case "error":
                    LOG.info("Link request failed: {}", p.message());
                    if (p.prompted() || force) say("Could not link: " + p.message());
                    return;
                // Any status not listed, including an unknown one, is treated as still waiting.
                default: // still asking
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait silently. The lock is still released by the
                        // caller's finally.
                        return;
                    }
            }
        }
    }

    /** The server's badge line. */
    public void onServerInfo(String json) {
        // Badge payloads over 128 characters are ignored.
        if (json == null || json.length() > 128) return;
        badge.onPayload(json, config.gatewayToken());
    }

    /** Paints the server badge; a paint that throws must never break the HUD. */
    public void renderHud(GuiGraphics g) {
        try { badge.renderHud(g, config.badge()); }
        catch (RuntimeException ignored) {}
    }

    /** Asks the server to relay a link request for this player, which the VellaNia app then prompts for. */
    int account(Out src) {
        // A connection is needed as well as a player, since the hello goes over it.
        if (mc().player == null || mc().getConnection() == null) return fail(src, "Join the Minecraft server first.");
        // Read once, so the null check and the send use the same sender even if setHelloSender
        // runs in between.
        Predicate<String> send = helloSender;
        // On a server without the channel the hello goes nowhere, so say so now.
        if (send == null || !send.test(new ClientHello(modVersion, true).write()))
            return fail(src, "This server cannot link players to VellaNia automatically. If it runs VellaNia Link, type /vellania link <code> instead.");
        // The window starts only after the hello was accepted. A refused send leaves forceUntil as
        // it was.
        forceUntil = System.currentTimeMillis() + ASK_FORCE_MS;
        helloTries = 0; // the automatic hellos are no longer needed
        return reply(src, "Asked the server. Check the VellaNia app on this computer in a few seconds.");
    }

    /** Render-thread call from the loader, after the world render. */
    public void afterWorldRender() {
        capture.afterWorldRender();
    }

    /** The first picture comes one minute in, so the world has time to load. */
    public void onJoin() {
        // 20 ticks a second for 60 seconds.
        ticksToNext = 20 * 60;
        // The automatic hellos restart with every join.
        helloTries = HELLO_TRIES;
        helloTicks = 0;
        helloAsk = false;
        voice.onJoin();
        String server = serverAddress();
        LOG.info("Joined {}; pictures {}",
            server == null ? "a world" : server,
            config.isFor(server) ? "are taken here every " + config.intervalMinutes() + " minutes" : "are not taken here");
    }

    public void onDisconnect() {
        voice.onDisconnect();
        // The badge belongs to the server being left.
        badge.clear();
        // Views queued for the old server are dropped. ticksToNext is reset by onJoin instead, and
        // lastAsked is kept.
        queue.clear();
        helloTries = 0;
        // A pending /gvcam account window does not carry over to the next server.
        forceUntil = 0;
    }

    // --- Presentation: reaching the feature with no file and no command memorised ---

    /** The pause-menu button that opens the VellaNia screen, or null on other screens. */
    public Button pauseMenuButton(Screen screen) {
        if (!(screen instanceof PauseScreen) || mc().level == null) return null;
        // Bottom-left of the pause screen: 70 by 20 pixels, its top 26 pixels above the bottom
        // edge.
        return Button.builder(Component.literal("VellaNia"), b -> Cv.setScreen(new VellaNiaScreen(this, screen)))
            .bounds(6, screen.height - 26, 70, 20).build();
    }

    /** Builds /gv and the /gvcam tree against the loader's source class {@code S}. */
    public <S> void registerCommands(CommandDispatcher<S> dispatcher, Function<S, Out> out) {
        dispatcher.register(LiteralArgumentBuilder.<S>literal("gv")
            .executes(ctx -> { requestScreen(); return 1; }));

        LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("gvcam");
        root.executes(ctx -> help(out.apply(ctx.getSource())));
        // greedyString takes the rest of the line, address and code together, for parseLinkArgs to
        // split.
        root.then(LiteralArgumentBuilder.<S>literal("link")
            .then(RequiredArgumentBuilder.<S, String>argument("args", StringArgumentType.greedyString())
                .executes(ctx -> link(out.apply(ctx.getSource()), StringArgumentType.getString(ctx, "args")))));
        root.then(LiteralArgumentBuilder.<S>literal("connect")
            .executes(ctx -> connect(out.apply(ctx.getSource()))));
        root.then(LiteralArgumentBuilder.<S>literal("unlink")
            .executes(ctx -> unlink(out.apply(ctx.getSource()))));
        root.then(LiteralArgumentBuilder.<S>literal("account")
            .executes(ctx -> account(out.apply(ctx.getSource()))));
        root.then(LiteralArgumentBuilder.<S>literal("home")
            .executes(ctx -> save(out.apply(ctx.getSource()), "home")));
        // word() takes one unquoted token; save checks the name rules itself.
        root.then(LiteralArgumentBuilder.<S>literal("save").then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.word()).executes(ctx -> save(out.apply(ctx.getSource()), name(ctx)))));
        root.then(LiteralArgumentBuilder.<S>literal("remove").then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.word()).executes(ctx -> remove(out.apply(ctx.getSource()), name(ctx)))));
        root.then(LiteralArgumentBuilder.<S>literal("list")
            .executes(ctx -> status(out.apply(ctx.getSource()))));
        root.then(LiteralArgumentBuilder.<S>literal("status")
            .executes(ctx -> status(out.apply(ctx.getSource()))));
        root.then(LiteralArgumentBuilder.<S>literal("shoot")
            .executes(ctx -> shoot(out.apply(ctx.getSource()), null))
            .then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.word())
                .executes(ctx -> shoot(out.apply(ctx.getSource()), name(ctx)))));
        // Brigadier rejects values outside 5 to 240 before interval runs.
        root.then(LiteralArgumentBuilder.<S>literal("interval").then(RequiredArgumentBuilder.<S, Integer>argument("minutes", IntegerArgumentType.integer(5, 240)).executes(ctx -> interval(out.apply(ctx.getSource()), IntegerArgumentType.getInteger(ctx, "minutes")))));
        dispatcher.register(root);
    }

    private static String name(CommandContext<?> ctx) {
        return StringArgumentType.getString(ctx, "name");
    }

    /** Where a command's chat goes, so the same handlers answer any command source. */
    public interface Out {
        void say(String text);
        void error(String text);
    }

    public static Out out(CommandSourceStack src) {
        return new Out() {
            @Override
            public void say(String t) { src.sendSuccess(() -> Component.literal(PREFIX + t), false); }
            @Override
            public void error(String t) { src.sendFailure(Component.literal(PREFIX + t)); }
        };
    }

    // --- Actions. The screen calls these; so do the commands.

    /** The address currently being played, or null in singleplayer where there is none. */
    String serverAddress() {
        ServerData s = mc().getCurrentServer();
        return s == null ? null : s.ip;
    }

    void requestScreen() { openScreenNext = true; }

    private void tick() {
        if (openScreenNext) {
            openScreenNext = false;
            Cv.setScreen(new VellaNiaScreen(this, Cv.screen()));
        }
        capture.tick();

        // The voice ticks even while the capture below is busy.
        try { voice.tick(); } catch (RuntimeException ex) {
            LOG.info("Proximity voice tick failed: {}", ex.toString());
        }

        // Everything below needs a world and a player. The capture tick and the voice above run
        // without them.
        if (mc().level == null || mc().player == null) return;
        sayHello();
        badge.tick(config.gatewayToken());
        if (capture.busy()) return;

        // The countdown only moves on ticks where this server is linked and views exist, because
        // && stops before the decrement. The busy return above also skips it, so a long capture
        // delays the next round.
        if (config.isFor(serverAddress()) && !config.views().isEmpty() && --ticksToNext <= 0) {
            // At 20 ticks a second, 15 minutes is 15 * 60 * 20 = 18000 ticks. The command range of
            // 5 to 240 minutes gives 6000 to 288000 ticks.
            ticksToNext = config.intervalMinutes() * 60 * 20;
            // A round still in progress is not restarted.
            if (queue.isEmpty()) {
                // The manual flag is cleared only when a timer round actually starts. Skips in
                // timer rounds stay silent, and skips in rounds begun by /gvcam shoot are told.
                manualRound = false;
                queue.addAll(config.views().keySet());
            }
        }

        // At most one view starts per tick, and once it has started, capture.busy() holds the rest
        // of the queue back. A skipped view lets the next one start on the following tick.
        String next = queue.poll();
        if (next != null) begin(next);
    }

    private void sayHello() {
        // One hello per 20 ticks, about one a second, so 30 tries last about 30 seconds.
        // helloTicks only counts while tries remain.
        if (helloTries <= 0 || ++helloTicks < 20) return;
        helloTicks = 0;
        helloTries--;
        Predicate<String> send = helloSender;
        if (send == null || mc().getConnection() == null) return;
        try {
            // The first hello the sender accepts ends the retries.
            if (send.test(new ClientHello(modVersion, helloAsk).write())) helloTries = 0;
        } catch (RuntimeException ex) {
            helloTries = 0; // a channel that is gone will not come back this join
            LOG.info("Could not say hello to the server: {}", ex.toString());
        }
    }

    /** Starts the capture of one view, or skips it when it cannot be taken from here. */
    private void begin(String name) {
        CamView v = config.view(name);
        // Checked again at start: the view may have been removed, or the server changed, since it
        // was queued.
        if (v == null || !config.isFor(serverAddress())) return;

        if (mc().player.isDeadOrDying()) {
            skipped(name, "you are dead; pictures are taken again after you respawn");
            return;
        }
        String here = dimension();
        // Names are compared as dimension() returns them, short for vanilla and the full id
        // otherwise, the same form save stores.
        if (!v.dim().equals(here)) {
            skipped(name, "it is in " + v.dim() + " and you are in " + here);
            return;
        }

        // The terrain has to be loaded where the view is.
        double reach = Math.max(32, (mc().options.renderDistance().get() - 1) * 16.0);
        double dx = mc().player.getX() - v.x();
        double dz = mc().player.getZ() - v.z();
        // Only the horizontal distance counts; the height difference is ignored.
        if (Math.sqrt(dx * dx + dz * dz) > reach) {
            skipped(name, "you are too far away; only places your game has loaded can be photographed (about " + (int) reach + " blocks)");
            return;
        }

        capture.start(name, v, this::captured);
    }

    private void skipped(String name, String why) {
        LOG.info("Skipped view {}: {}", name, why);
        // Timer rounds only log skips. Rounds from /gvcam shoot or save also say them in chat.
        if (manualRound) say("Skipped '" + name + "': " + why + ".");
    }

    /** The vanilla dimensions by short name; any other dimension by its full id. */
    String dimension() {
        String id = Cv.dimensionId(mc().level);
        return switch (id) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> id;
        };
    }

    private void captured(String name, CamCapture.Raw shot) {
        // A null shot means the pixels could not be read; nothing is uploaded.
        if (shot == null) {
            say("Could not read the screen for '" + name + "'.");
            return;
        }
        CamView v = config.view(name);
        if (v == null) return; // removed while it was drawing
        // Copied on the game thread before the upload is queued, since a later round can change
        // manualRound before the worker runs.
        boolean manual = manualRound;
        // Player details are read here because the worker may run after the player has left the
        // world. Both fall back to empty strings.
        String me = mc().player == null ? "" : mc().player.getUUID().toString();
        String playerName = mc().player == null ? "" : Cv.profileName(mc().player);
        String gwToken = config.gatewayToken();
        worker.submit(() -> {
            String problem;
            try {
                // Encoding sits inside the try, so its failures become a chat message instead of a
                // lost task.
                byte[] jpeg = Jpeg.fromArgb(shot.width(), shot.height(), shot.argb());
                // A gateway-linked player without a code link uploads through the app.
                problem = (!gwToken.isEmpty() && !config.codeLinked())
                    ? GatewayClient.upload(http, gwToken, name, v, me, playerName, jpeg)
                    : CamLink.upload(http, config, name, v, jpeg);
            } catch (IOException | RuntimeException e) {
                problem = "Could not prepare the picture (" + e.getClass().getSimpleName() + ").";
            }
            // Timer failures are reported once per distinct message: a repeat of lastError stays
            // silent until a success clears it. Manual rounds always report.
            if (problem == null) {
                lastError = "";
                if (manual) say("Sent '" + name + "' to VellaNia.");
            } else if (manual || !problem.equals(lastError)) {
                // The timer is silent on success, so it must not be silent on failure instead.
                lastError = problem;
                say("'" + name + "': " + problem);
            }
        });
    }

    /** The last chat line this mod printed, or a note of what it just did. */
    volatile String lastMessage = "";

    private void say(String text) {
        // Set at once on whatever thread calls, while the chat line itself waits for the game
        // thread.
        lastMessage = text;
        // May be called off the game thread.
        mc().execute(() -> { if (mc().player != null) Cv.chat(Component.literal(PREFIX + text)); });
    }

    // --- Commands: the console for players, and exactly as much as the screen.

    private static int reply(Out src, String text) { src.say(text); return 1; }
    private static int fail(Out src, String text) { src.error(text); return 0; }

    /** Bare {@code /gvcam}. */
    private int help(Out src) {
        reply(src, "/gvcam connect  link this game to VellaNia through the VellaNia app on this computer");
        reply(src, "/gvcam link <address> <code>  or link with a code from the Cameras tab");
        reply(src, "/gvcam account  link this player to the VellaNia account on this computer (asks in the VellaNia app)");
        reply(src, "/gvcam home  save where you stand and look as your home view");
        reply(src, "/gvcam save <name>  save another view; /gvcam remove <name>");
        reply(src, "/gvcam shoot [name]  take screenshots now; /gvcam status; /gvcam interval <minutes>; /gvcam unlink");
        return 1;
    }

    int link(Out src, String typed) {
        String[] p = CamLink.parseLinkArgs(typed);
        if (p == null) return fail(src, "Type /gvcam link <address> <code>, exactly as the Cameras tab shows it.");
        String address = serverAddress();
        if (address == null || mc().player == null) return fail(src, "Join the Minecraft server first. A link is for one server.");
        // Read here, on the game thread, not from the worker.
        String me = mc().player.getUUID().toString();
        String name = Cv.profileName(mc().player);
        String endpoint = CamLink.cleanEndpoint(p[0]);
        reply(src, "Linking...");
        worker.submit(() -> {
            CamLink.Linked r = CamLink.redeem(http, endpoint, p[1], me, name);
            // A null token means the code was refused; nothing is stored.
            if (r.token() == null) { say("Could not link: " + r.message()); return; }
            // The link is stored under the address read when the command ran, not under the server
            // current when the worker gets here.
            config.link(endpoint, r.token(), address);
            try {
                config.save();
            } catch (IOException e) {
                // The link works this session; say that it will not survive a restart.
                say("Linked, but the setting could not be saved (" + e.getClass().getSimpleName() + "); it will be lost when you quit.");
                return;
            }
            say("Linked to VellaNia for " + address + ". Stand where you want a screenshot taken and type /gvcam home.");
        });
        return 1;
    }

    /** Asks the VellaNia app on this computer for a link, and accepts whatever it answers. */
    int connect(Out src) {
        String address = serverAddress();
        if (address == null || mc().player == null) return fail(src, "Join the Minecraft server first. A link is for one server.");
        // A second /gvcam connect is refused while one waits. The flag is released in the worker's
        // finally.
        if (!pairing.compareAndSet(false, true)) return fail(src, "Already waiting for an answer in the VellaNia app.");
        reply(src, "Looking for the VellaNia app on this computer...");
        // This runs on the upload worker, which has one thread. Uploads queued behind it wait
        // until pairing ends, for up to about two minutes.
        worker.submit(() -> {
            try { pairWithApp(address); }
            finally { pairing.set(false); }
        });
        return 1;
    }

    /** Runs on the worker: the long poll must not stall the game tick. */
    private void pairWithApp(String address) {
        if (!GatewayClient.available(http)) {
            say("The VellaNia app did not answer. Make sure it is open and up to date, and that Game connections are on in its Game add-ons settings. Or link with a code: /gvcam link <address> <code> from the Cameras tab.");
            return;
        }
        GatewayClient.Started s = GatewayClient.startPairing(http, address);
        if (s.pairId() == null) { say("Could not ask VellaNia: " + s.message()); return; }
        say("Check the VellaNia app and press Allow (it waits two minutes).");

        // Waits a little longer than the app does.
        long until = System.currentTimeMillis() + 125_000L;
        while (System.currentTimeMillis() < until) {
            GatewayClient.Poll p = GatewayClient.poll(http, s.pairId());
            switch (p.status()) {
                case "approved" -> {
                    // An approval without a token stores nothing.
                    if (p.token() == null) { say("VellaNia allowed it, but the answer was lost. Type /gvcam connect again."); return; }
                    config.linkGateway(p.token(), address);
                    try {
                        config.save();
                    } catch (IOException e) {
                        say("Allowed, but the setting could not be saved (" + e.getClass().getSimpleName() + ").");
                        return;
                    }
                    say("Connected. Stand where you want a screenshot taken and type /gvcam home.");
                    return;
                }
                case "denied" -> { say("You said no in VellaNia. Nothing was connected."); return; }
                // An empty message falls back to the timeout text.
                case "expired", "error" -> { say(p.message().isEmpty() ? "No answer in time. Type /gvcam connect to try again." : p.message()); return; }
                default -> {
                    try {
                        Thread.sleep(1500L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        // Reached when the 125 seconds run out with the status still pending.
        say("No answer in time. Type /gvcam connect to try again.");
    }

    /** Drops the link on this computer. */
    int unlink(Out src) {
        // Unlinked in memory even if the save below fails.
        config.unlink();
        persist(src);
        return reply(src, "Unlinked on this computer. Also press Unlink on the Cameras tab so the old link stops working there.");
    }

    int save(Out src, String name) {
        if (!CamConfig.validViewName(name)) return fail(src, "A view name is 1 to 24 letters (a-z), digits, - or _.");
        if (mc().player == null || mc().level == null) return fail(src, "Join a world first.");

        LocalPlayer p = mc().player;
        // Saved at eye height, looking the way the player looks.
        CamView v = new CamView(dimension(), p.getX(), p.getEyeY(), p.getZ(), p.getYRot(), p.getXRot());
        // A false return is reported as the eight-view limit.
        if (!config.putView(name, v)) return fail(src, "You can keep at most 8 views. Remove one first.");

        persist(src);
        reply(src, "Saved view '" + name + "' here, looking this way.");
        // A new view is taken right away when this server is linked.
        if (config.isFor(serverAddress())) return shoot(src, name);
        return reply(src, "Link this game with /gvcam link first, then screenshots are taken every " + config.intervalMinutes() + " minutes.");
    }

    int remove(Out src, String name) {
        if (!config.removeView(name)) return fail(src, "No view called '" + name + "'.");
        persist(src);
        // The uploaded screenshot is not removed from here.
        return reply(src, "Removed '" + name + "'. Press Remove on the Cameras tab to take the screenshot down there too.");
    }

    int shoot(Out src, String name) {
        if (!config.isFor(serverAddress())) {
            return fail(src, config.linked()
                ? "This game is linked for " + config.server() + ", not this server."
                : "Link this game first with /gvcam link.");
        }
        if (name != null && config.view(name) == null) return fail(src, "No view called '" + name + "'.");
        if (config.views().isEmpty()) return fail(src, "Save a view first with /gvcam home.");

        // Set before queueing, so skips in this round are told in chat.
        manualRound = true;
        if (name == null) {
            // Views already waiting are not added twice.
            for (String v : config.views().keySet()) if (!queue.contains(v)) queue.add(v);
        } else if (!queue.contains(name)) {
            queue.add(name);
        }
        return reply(src, "Taking a screenshot. The screen flickers for a moment.");
    }

    void cycleBadge(Out src) {
        config.setBadge(config.badge().next());
        persist(src);
    }

    int interval(Out src, int minutes) {
        config.setIntervalMinutes(minutes);
        // Take the new interval now instead of when the old (possibly much longer) one runs out.
        ticksToNext = config.intervalMinutes() * 60 * 20;
        persist(src);
        return reply(src, "Screenshots every " + config.intervalMinutes() + " minutes.");
    }

    private int status(Out src) {
        if (config.linked()) {
            reply(src, (config.gatewayToken().isEmpty() ? "Linked to " + config.endpoint() : "Connected through the VellaNia app on this computer")
                + " for " + config.server() + ", a screenshot of each view every " + config.intervalMinutes() + " minutes.");
        } else {
            reply(src, "Not linked. With the VellaNia app running, type /gvcam connect. Otherwise /gvcam link <address> <code> (see the Cameras tab).");
        }
        Map<String, CamView> views = config.views();
        if (views.isEmpty()) return reply(src, "No views yet. /gvcam home saves one.");
        // Coordinates are rounded to whole blocks.
        views.forEach((n, v) -> reply(src, n + ": " + v.dim() + " " + Math.round(v.x()) + ", " + Math.round(v.y()) + ", " + Math.round(v.z())));
        return 1;
    }

    /** Saves the settings, telling the player if that fails. */
    private void persist(Out src) {
        try {
            config.save();
        } catch (IOException e) {
            // The failure is told, but callers still send their own success line after it.
            fail(src, "Could not save the settings (" + e.getClass().getSimpleName() + ").");
        }
    }
}
