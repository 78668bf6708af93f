/*
 * Connects a Forge dedicated or integrated server to the shared link runtime by turning Forge
 * events, network packets and commands into calls on the runtime and its game-side helpers. The
 * constructor registers all network listeners, event handlers and commands up front. start builds
 * the runtime and the map, trade, camera, scene, link and voice helpers once the server exists,
 * and stop closes most of them again. Handlers therefore null-check those fields, because events
 * can arrive before start or after stop. Outbound payloads go through Mc.sender, which turns each
 * payload into one UTF string on the Forge channel matching its type id, and tick paces the
 * helpers' periodic work by counting server ticks.
 */
package com.vellania.minecraft.forge;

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

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Forge build of VellaNia Link. Handlers are registered on each event's own
 * bus; the shared logic lives in the common module.
 */
@Mod("gamevoxlink")
public final class VellaNiaLinkForge {

  /**
   * Its info and warn methods are handed to settings, runtime and camera hints as their log sinks.
   */
  private static final Logger LOG = LoggerFactory.getLogger("VellaNiaLink");

  /**
   * Set by start; server, map and the helpers below are read by the handlers, tick and the
   * commands.
   */
  private MinecraftServer server;
  private LinkRuntime runtime;
  private MojangMap map;
  private MojangTrade trade;
  private MojangCam cam;
  private MojangScenes scenes;
  /**
   * Volatile because the network listeners read link and voice from their callbacks, and the range
   * listener does so without moving to the server thread.
   */
  private volatile MojangLink link;
  private volatile MojangVoice voice;
  /**
   * Never reset, so the 5, 20 and 12000 tick cadences in tick run off the count since the mod was
   * constructed.
   */
  private int ticks;
  // One optional Forge network channel per wire id.
  private final EventNetworkChannel camChannel = channel("vellania:cam");
  private final EventNetworkChannel shootChannel = channel("vellania:cam_shoot");
  private final EventNetworkChannel linkChannel = channel("vellania:link");
  private final EventNetworkChannel serverChannel = channel("vellania:server");
  private final EventNetworkChannel helloChannel = channel("vellania:hello");
  private final EventNetworkChannel voiceChannel = channel("vellania:voice");
  private final EventNetworkChannel voiceRangeChannel = channel("vellania:voice_range");

  public VellaNiaLinkForge(final FMLJavaModLoadingContext context) {
    // Only the four payload records below are converted to text; any other payload is dropped
    // without sending.
    Mc.sender = (p, payload) -> {
      final String text;
      if (payload instanceof final MojangCam.Shoot s) { text = s.view(); }
      else if (payload instanceof final MojangLink.Link l) { text = l.json(); }
      else if (payload instanceof final MojangLink.ServerInfo i) { text = i.json(); }
      else if (payload instanceof final MojangVoice.Voice v) { text = v.json(); }
      else { return; }
      // An id with no matching channel also drops the payload.
      final EventNetworkChannel ch = channelFor(payload.type());
      if (ch == null) { return; }
      final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
      // Caps the string at 32767 characters, the protocol's string limit, so one payload is always
      // one UTF string.
      buf.writeUtf(text, 32767);
      ch.send(buf, p.connection.getConnection());
    };
    // A missing buffer or sender, or a string that fails to read within 256 characters, returns
    // without marking the packet handled.
    helloChannel.addListener(e -> {
      final FriendlyByteBuf buf = e.getPayload();
      final ServerPlayer sp = e.getSource().getSender();
      if (buf == null || sp == null) { return; }
      final String json;
      try { json = buf.readUtf(256); } catch (final RuntimeException ex) { return; }
      // The hello is applied on the server thread, and link is read inside the queued task, so a
      // hello that arrives before start or after stop is ignored.
      e.getSource().enqueueWork(() -> {
        final MojangLink l = link;
        if (l != null) { l.onHello(sp, new MojangLink.Hello(json)); }
      });
      e.getSource().setPacketHandled(true);
    });
    voiceRangeChannel.addListener(e -> {
      final FriendlyByteBuf buf = e.getPayload();
      final ServerPlayer sp = e.getSource().getSender();
      if (buf == null || sp == null) { return; }
      final String text;
      // Range text is limited to 16 characters; unlike hello it is passed to voice directly in the
      // network callback.
      try { text = buf.readUtf(16); } catch (final RuntimeException ex) { return; }
      final MojangVoice v = voice;
      if (v != null) { v.onRange(sp, new MojangVoice.Range(text)); }
      e.getSource().setPacketHandled(true);
    });

    // The runtime and helpers exist only between these two lifecycle events.
    on(ServerStartedEvent.class, e -> start(e.getServer()));
    on(ServerStoppingEvent.class, e -> stop());
    on(TickEvent.ServerTickEvent.Post.class, e -> tick());

    // Join sends the event first, then the skin, the update notice, and the camera and voice
    // joins.
    on(PlayerEvent.PlayerLoggedInEvent.class, e -> {
      if (!(e.getEntity() instanceof final ServerPlayer p)) { return; }
      event("join", p, Map.of());
      skin(p);
      MojangChat.updateNotice(runtime, p);
      if (cam != null) { cam.onJoin(p); }
      final MojangVoice v = voice;
      if (v != null) { v.onJoin(p); }
    });
    on(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
      if (!(e.getEntity() instanceof final ServerPlayer p)) { return; }
      if (trade != null) { trade.onLogout(p); }
      if (cam != null) { cam.onQuit(p); }
      final MojangLink l = link;
      if (l != null) { l.onQuit(p); }
      final MojangVoice v = voice;
      if (v != null) { v.onQuit(p); }
      // LinkedHashMap keeps the key order; world and dim are filled with the same dimension value.
      final Map<String, Object> where = new LinkedHashMap<>();
      where.put("world", MojangBridge.dimension(Mc.level(p).dimension()));
      where.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
      where.put("x", p.getX());
      where.put("y", p.getY());
      where.put("z", p.getZ());
      // The quit event is sent after each helper has dropped the player.
      event("quit", p, where);
    });
    on(LivingDeathEvent.class, e -> {
      // The death event fires for every living entity, so only server players go on.
      if (!(e.getEntity() instanceof final ServerPlayer p)) { return; }
      if (trade != null) { trade.onDeath(p); }
      final Map<String, Object> data = new LinkedHashMap<>();
      data.put("message", e.getSource().getLocalizedDeathMessage(p).getString());
      data.put("dim", MojangBridge.dimension(Mc.level(p).dimension()));
      data.put("x", p.getX());
      data.put("y", p.getY());
      data.put("z", p.getZ());
      event("death", p, data);
    });
    // The title is made from the last segment of the advancement's id.
    on(AdvancementEvent.AdvancementEarnEvent.class, e -> {
      if (!(e.getEntity() instanceof final ServerPlayer p) || runtime == null) { return; }
      // For a path like story/mine_stone the text after the last slash, mine_stone, is prettified;
      // a path without a slash makes lastIndexOf return -1, so substring(0) keeps it whole.
      final String key = e.getAdvancement().id().getPath();
      // Advancements that MojangBridge.announced rejects send nothing.
      if (!MojangBridge.announced(e.getAdvancement())) { return; }
      event("advancement", p, Map.of("title", TradeSummary.pretty(
          key.substring(key.lastIndexOf('/') + 1))));
    });

    // Chat in: a monitoring listener that skips messages another handler cancelled.
    ServerChatEvent.BUS.addListener((ServerChatEvent e, boolean cancelled) -> {
      if (!cancelled) {
        MojangChat.said(runtime, e.getPlayer(), e.getRawText());
      }
    });

    on(RegisterCommandsEvent.class, e -> {
      // Each command gets a supplier so it reads the field when run, not at registration, which
      // may happen before start sets it.
      e.getDispatcher().register(MojangTrade.command(() -> trade));
      e.getDispatcher().register(MojangPrivacy.command(() -> runtime));
      e.getDispatcher().register(MojangLink.command(() -> runtime));
      e.getDispatcher().register(MojangVoice.command(() -> runtime));
      // The root command is limited by Mc::isOwner; on its own it prints status, and render takes
      // a chunk radius from 1 to 24, 8 by default.
      e.getDispatcher().register(Commands.literal("gamevoxlink")
          .requires(Mc::isOwner)
          .executes(ctx -> { status(ctx.getSource()); return 1; })
          .then(Commands.literal("render")
              .executes(ctx -> render(ctx.getSource(), 8))
              .then(Commands.argument("radius", IntegerArgumentType.integer(1, 24))
                  .executes(ctx -> render(ctx.getSource(),
                      IntegerArgumentType.getInteger(ctx, "radius")))))
      );
    });
  }

  private static EventNetworkChannel channel(final String id) {
    // Optional, so a connection is not refused when the other side lacks the channel.
    return ChannelBuilder.named(Identifier.parse(id)).optional().eventNetworkChannel();
  }

  /** The Forge channel for an outbound payload type, by its wire id. */
  private EventNetworkChannel channelFor(final CustomPacketPayload.Type<?> type) {
    final String id = type.id().toString();
    if (id.equals("vellania:cam")) { return camChannel; }
    if (id.equals("vellania:cam_shoot")) { return shootChannel; }
    if (id.equals("vellania:link")) { return linkChannel; }
    if (id.equals("vellania:server")) { return serverChannel; }
    if (id.equals("vellania:voice")) { return voiceChannel; }
    if (id.equals("vellania:voice_range")) { return voiceRangeChannel; }
    if (id.equals("vellania:hello")) { return helloChannel; }
    return null;
  }

  /** Whether a player's game is listening on a payload's channel, so sends to non-listeners skip. */
  private boolean listens(final ServerPlayer p, final CustomPacketPayload.Type<?> type) {
    final EventNetworkChannel ch = channelFor(type);
    // isRemotePresent tells whether the player's connection registered this channel; an unknown
    // type counts as not listening.
    return ch != null && ch.isRemotePresent(p.connection.getConnection());
  }

  /** Registers a handler on the event class's own static bus. */
  @SuppressWarnings("unchecked")
  private static <E> void on(final Class<E> type, final Consumer<E> handler) {
    try {
      // Reads the public static BUS field of the event class; a class without one fails
      // construction with IllegalStateException.
      final Object bus = type.getField("BUS").get(null);
      ((EventBus<E>) bus).addListener(handler);
    } catch (final ReflectiveOperationException ex) {
      throw new IllegalStateException("Forge event " + type.getName() + " has no BUS", ex);
    }
  }

  private void start(final MinecraftServer s) {
    server = s;
    final Path dir = FMLPaths.CONFIGDIR.get();
    // A bad or missing properties file is reported through LOG.warn by Settings.load.
    final Settings settings = Settings.load(dir.resolve("gamevoxlink.properties"), LOG::warn);
    runtime = new LinkRuntime(settings,
        new MojangBridge(s, settings.serverName(), "Forge", VellaNiaLinkForge::mods),
        new MojangRunner(s), dir.resolve("gamevoxlink"), LOG::info, LOG::warn);
    // Update checking is wired before runtime.start, with runningJar telling it which file to
    // replace.
    runtime.enableUpdates(BuildInfo.load(VellaNiaLinkForge.class, "", "forge", ""),
        VellaNiaLinkForge::runningJar);
    runtime.onChatIn(m -> MojangChat.show(s, m));
    runtime.start();
    // Null when the runtime reports the map disabled; render checks for this.
    map = runtime.mapEnabled() ? new MojangMap(s, runtime) : null;
    trade = new MojangTrade(s, runtime);
    // Camera hints are built only when the link is configured and hints are enabled; otherwise the
    // camera gets null.
    cam = new MojangCam(s, this::listens,
        settings.link().isConfigured() && settings.camHintEnabled()
            ? new CamHints(
            dir.resolve("gamevoxlink").resolve("cam-hint.txt"),
            settings.camHintRemindDays(), System::currentTimeMillis, LOG::warn)
            : null);
    // Registered after cam exists, since the method reference binds to this instance.
    runtime.onCamRefresh(cam::ask);
    // Scenes for the camera renderer.
    scenes = new MojangScenes(s);
    runtime.enableCamRender(scenes);
    final MojangLink l = new MojangLink(s, this::listens, settings.serverName());
    runtime.setModFacts(l::facts);
    runtime.onLinkOffers(l::offer);
    runtime.onGuild(l::onGuild);
    // Assigned only after its callbacks are registered with the runtime, so the hello listener
    // never sees a half-wired link.
    link = l;
    voice = new MojangVoice(s, runtime.voice(), this::listens);
  }

  private void stop() {
    // Helpers close before the runtime shuts down, and each field is nulled so later events and
    // ticks skip it; server and map are not cleared here.
    if (voice != null) { voice.close(); voice = null; }
    if (link != null) { link.close(); link = null; }
    if (cam != null) { cam.close(); cam = null; }
    if (scenes != null) { scenes.close(); scenes = null; }
    if (trade != null) { trade.close(); trade = null; }
    if (runtime != null) { runtime.shutdown(); runtime = null; }
  }

  private void tick() {
    // Before start or after stop nothing ticks and the counter stays still.
    if (runtime == null) { return; }
    if (map != null) { map.tick(); }
    if (scenes != null) { scenes.tick(); }
    if (voice != null) { voice.tick(); }
    ticks++;
    // Trade work runs every 5th tick, four times a second at the standard 20 ticks per second.
    if (trade != null && ticks % 5 == 0) { trade.tick(); }
    // Every 20th tick, once a second at 20 ticks per second, the runtime and camera tick.
    if (ticks % 20 == 0) {
      runtime.tick();
      if (cam != null) { cam.tick(); }
    }
    // Every 12000 ticks, ten minutes at 20 ticks per second, the skins of all online players are
    // sent again.
    if (ticks % 12000 == 0) { server.getPlayerList().getPlayers().forEach(this::skin); }
  }

  private void event(final String type, final ServerPlayer p, final Map<String, Object> data) {
    // Events are keyed by the player's UUID string and carry the name from Mc.name.
    if (runtime != null) { runtime.event(type, p.getUUID().toString(), Mc.name(p), data); }
  }

  private void skin(final ServerPlayer p) {
    if (runtime == null) { return; }
    // The first texture property that SkinTextures.skinUrl turns into a URL is sent, and the rest
    // are skipped.
    for (final Property prop : Mc.textures(p)) {
      final String url = SkinTextures.skinUrl(prop.value());
      if (url != null) {
        runtime.skin(p.getUUID().toString(), url);
        return;
      }
    }
  }

  private void status(final CommandSourceStack src) {
    if (runtime == null) {
      src.sendSuccess(() -> Component.literal(
          "VellaNia Link is not running."), false);
      return;
    }
    final Reporter.Status s = runtime.status();
    final String line;
    // An unconfigured endpoint or token is reported before any delivery state.
    if (!s.configured()) {
      line = "VellaNia Link: no endpoint or token in config/gamevoxlink.properties yet.";
    } else if (!s.everReported() || !s.problem().isEmpty()) {
      line = "VellaNia Link: not reporting. "
          + (s.problem().isEmpty() ? "No report sent yet." : s.problem());
    } else {
      // The age is whole seconds by integer division: a report 12500 ms ago shows as 12 s.
      line = "VellaNia Link: connected. Last report "
          + ((System.currentTimeMillis() - s.lastReportMillis()) / 1000) + " s ago. Events waiting: "
          + s.queuedEvents() + ".";
    }
    src.sendSuccess(() -> Component.literal(line), false);
    src.sendSuccess(() -> Component.literal(
        runtime.adminAllowed().isEmpty() ? "Remote admin from VellaNia: off."
            : "Remote admin from VellaNia: on for "
            + String.join(", ", runtime.adminAllowed()) + "."), false);
    if (cam != null && cam.hintOn()) {
      // The two counts are passed to CamHints.statusLine in the order cam.count returns them.
      final int[] c = cam.count();
      src.sendSuccess(() -> Component.literal(
          CamHints.statusLine(c[0], c[1])), false);
    }
    // The voice chat status, and its warning if there is one.
    final String voiceLine = MojangVoice.statusLine(runtime.voice());
    src.sendSuccess(() -> Component.literal(voiceLine), false);
    final String voiceWarning = MojangVoice.reportWarning(runtime);
    // A null warning sends no extra line.
    if (voiceWarning != null) {
      src.sendSuccess(() -> Component.literal(voiceWarning), false);
    }
    // The camera renderer stats.
    final String camRender = CamRenderer.statusLine(
        runtime.camRenderStats());
    src.sendSuccess(() -> Component.literal(camRender), false);
    // The chat bridge status line.
    final String chatLine = runtime.chatStatusLine();
    src.sendSuccess(() -> Component.literal(chatLine), false);
    src.sendSuccess(() -> Component.literal(
        "Map: " + runtime.pendingTiles() + " tiles waiting to upload."), false);
  }

  private int render(final CommandSourceStack src, final int radius) {
    if (map == null) {
      src.sendFailure(Component.literal(
          "The map is off: it needs a configured endpoint and token, and map.enabled=true."));
      return 0;
    }
    final ServerLevel level = src.getLevel();
    // Block to chunk: floor the x and shift right by 4, so x 33.9 gives 33 and chunk 2, and x -0.5
    // gives -1 and chunk -1; a source without a position uses chunk 0.
    final int cx = src.getPosition() == null ? 0 : ((int) Math.floor(src.getPosition().x) >> 4);
    final int cz = src.getPosition() == null ? 0 : ((int) Math.floor(src.getPosition().z) >> 4);
    // Progress messages go to both the command source and the log, while the returned message is
    // sent once right away.
    final String msg = map.startBulk(level, cx, cz, radius, m -> {
      src.sendSuccess(() -> Component.literal(m), false);
      LOG.info(m);
    });
    src.sendSuccess(() -> Component.literal(msg), false);
    return 1;
  }

  /**
   * The jar that loaded this mod, the path the update installs over. Asked by
   * the mod's own id first, the loaded mod file; the code source is only a
   * fallback.
   */
  private static Path runningJar() {
    try {
      // The mod file registered under this mod id is tried first; any runtime or linkage error
      // falls through to the code source.
      final IModFileInfo f = ModList.get().getModFileById("gamevoxlink");
      if (f != null) {
        final Path p = Updater.firstJar(List.of(f.getFile().getFilePath()));
        if (p != null) { return p; }
      }
    } catch (final RuntimeException | LinkageError ignored) {
      // fall through to the code source
    }
    try {
      // Any runtime failure while resolving the code source yields null.
      return Updater.jarOf(VellaNiaLinkForge.class.getProtectionDomain().getCodeSource().getLocation());
    } catch (final RuntimeException e) {
      return null;
    }
  }

  /**
   * Forge's own mod list. Forge reads authors off the mod info config rather
   * than a typed field, so they are read best effort.
   */
  static List<ModInfo> mods() {
    final List<ModInfo> out = new ArrayList<>();
    for (final IModInfo info : ModList.get().getMods()) {
      final String id = info.getModId();
      // A mod without a URL reports an empty string.
      final String url = info.getModURL().map(Object::toString).orElse("");
      final List<String> authors = new ArrayList<>();
      try {
        info.getConfig().getConfigElement("authors").ifPresent(a -> {
          // A value like "[a, b]" loses its brackets and splits into a and b; an empty value adds
          // one empty author.
          for (final String s : String.valueOf(a).replaceAll("^\\[|\\]$", "").split(",")) {
            authors.add(s.trim());
          }
        });
      } catch (final RuntimeException ignored) {
        // Best effort: the id and version are enough.
      }
      // Only the minecraft and forge entries count as platform; every other mod is marked mod.
      final String kind = id.equals("minecraft") || id.equals("forge") ? "platform" : "mod";
      out.add(new ModInfo(id, info.getDisplayName(), String.valueOf(info.getVersion()),
          info.getDescription(), authors, url, kind));
    }
    return out;
  }
}
