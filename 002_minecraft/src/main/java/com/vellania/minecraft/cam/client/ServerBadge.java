package com.vellania.minecraft.cam.client;

import com.vellania.minecraft.ServerNotice;
import com.vellania.minecraft.cam.CamConfig;
import com.vellania.minecraft.cam.GatewayClient;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "Connected to &lt;name&gt;" line, the VellaNia logo next to it, the HUD badge and the connected toast.
 *
 * The guild id comes from the {@code vellania:server} packet; the name + logo come from the lookup, answered
 * asynchronously and registered as a dynamic texture once. Every request is generation-guarded so a reconnect
 * (guild clear) can't be raced by a late reply.
 */
final class ServerBadge {
    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaCam");
    /** Retry backoff (client ticks) when the VellaNia server is unavailable for the guild. */
    private static final int RETRY_TICKS = 600;
    /**
     * Caps lookups per token: the first fetch counts as one, so a guild gets at most five
     * attempts, each retry 600 ticks after an "unavailable" reply. A new token resets the count.
     */
    private static final int MAX_TRIES = 5;
    /** Logo size in the badge — slightly larger than the ~8px line of text it sits beside. */
    static final int ICON = 16;
    /** Widest the name is drawn before it clips with "..." — stops a long name crushing the row. */
    private static final int MAX_NAME_WIDTH = 120;

    private final ExecutorService exec;
    private final BiFunction<String, String, GatewayClient.ServerInfo> lookup;
    private final BooleanSupplier capturing;

    /**
     * A missing logo is stored as a null icon with size 0. The name is whatever the lookup
     * returned.
     */
    private record Loaded(String name, Identifier icon, int size) {}

    /** Guild id → resolved name + logo (0 = no logo). Present once answered, so a failure isn't re-asked. */
    private final Map<String, Loaded> loaded = new HashMap<>();
    private String guild; // this server's VellaNia guild id, or null if not reported yet
    private boolean toasted; // this link fired the connected toast
    private int gen; // bumped on server change / clear so in-flight replies are discarded
    /**
     * Set while a lookup is queued or running, so tick never starts a second one for the same
     * generation.
     */
    private boolean inFlight;
    /**
     * The token of the last attempt. It is reset to null on a new guild, so tick treats the next
     * token it sees as fresh.
     */
    private String triedToken;
    private int tries;
    /**
     * Counts down from RETRY_TICKS. It stays 0 after any failure other than "unavailable", so
     * those are only retried on a token change.
     */
    private int retryIn;

    ServerBadge(
            ExecutorService exec,
            BiFunction<String, String, GatewayClient.ServerInfo> lookup,
            BooleanSupplier capturing) {
        this.exec = exec;
        this.lookup = lookup;
        this.capturing = capturing;
    }

    /** Handles one {@code vellania:server} packet: extracts the guild and kicks a lookup when it's new. */
    void onPayload(String json, String token) {
        String g = ServerNotice.parse(json);
        // A repeated packet for the same guild is ignored, so it neither re-toasts nor re-fetches.
        if (g == null || g.equals(guild)) return;
        guild = g;
        toasted = false;
        tries = 0;
        triedToken = null;
        gen++; // retire any reply for the previous server
        inFlight = false;
        // An answer cached earlier in this session (even one without a logo) toasts at once with
        // no lookup.
        if (loaded.containsKey(g)) {
            showToast();
        } else {
            fetch(token);
        }
    }

    /** One client tick: retry an unavailable lookup, re-fetch after a token change. */
    void tick(String token) {
        // Nothing to do until a guild is known, it is unanswered, nothing is pending and a usable
        // token exists.
        if (guild == null || loaded.containsKey(guild) || inFlight || token == null || token.isEmpty()) return;
        // A new or changed token gets a fresh try budget and fetches immediately.
        if (!token.equals(triedToken)) {
            tries = 0;
            fetch(token);
        } else if (retryIn > 0 && --retryIn == 0 && tries < MAX_TRIES) {
            fetch(token);
        }
    }

    private void fetch(String token) {
        // Recorded before the empty check, so a later non-empty token always differs and triggers
        // a fetch.
        triedToken = token;
        if (token == null || token.isEmpty()) return;
        final String g = guild;
        // The generation at submit time; done drops the reply if it has moved on.
        final int mine = gen;
        inFlight = true;
        tries++;
        try {
            exec.submit(() -> {
                // Runs on the executor thread. The result is handed back to the client thread, so
                // all badge state is only touched there.
                GatewayClient.ServerInfo info = lookup.apply(token, g);
                mc().execute(() -> done(mine, g, info));
            });
        } catch (RejectedExecutionException e) {
            inFlight = false; // executor refused the task — never wedge a fetch
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private void done(int mine, String g, GatewayClient.ServerInfo info) {
        if (mine != gen) return; // the server changed while resolving — drop the stale result
        inFlight = false;
        if (!info.ok()) {
            // Only "unavailable" schedules a retry; any other status is final for this token.
            retryIn = "unavailable".equals(info.status()) ? RETRY_TICKS : 0;
            LOG.info("VellaNia server for this Minecraft server: {}", info.status());
            return;
        }
        Identifier id = null;
        int size = 0;
        if (info.iconPng() != null) {
            try {
                NativeImage img = NativeImage.read(info.iconPng());
                size = img.getWidth();
                // Only square logos from 1 to 64 px are kept. Others are closed to free their
                // native memory and treated as having no logo.
                if (size != img.getHeight() || size < 1 || size > 64) {
                    img.close();
                    size = 0;
                } else {
                    // Lower-cased because resource paths must be lowercase.
                    id = Cv.id("gamevoxcam", "server_icon/" + g.toLowerCase(Locale.ROOT));
                    mc().getTextureManager().register(id, Cv.texture("VellaNia server logo", img));
                }
            } catch (IOException | RuntimeException e) {
                id = null; // corrupt PNG → no logo
                LOG.info("Could not read the VellaNia server logo: {}", e.toString());
            }
        }
        // Stored even without a logo, so this guild is not asked again.
        loaded.put(g, new Loaded(info.name(), id, size));
        showToast();
    }

    private void showToast() {
        // At most one toast per guild link; a new guild resets toasted.
        if (!toasted && guild != null && loaded.containsKey(guild)) {
            toasted = true;
            Cv.toast(new ConnectedToast(guild));
        }
    }

    /**
     * Drop the guild + release its textures. Bumping the generation retires any in-flight reply so a
     * reconnect can't be raced into showing the old server's name.
     */
    void clear() {
        guild = null;
        gen++;
        inFlight = false;
        toasted = false;
        for (Loaded l : loaded.values()) {
            // Each registered logo texture is released before its entry is dropped.
            if (l.icon != null) mc().getTextureManager().release(l.icon);
        }
        loaded.clear();
    }

    /**
     * Whether this server reported a VellaNia mapping at all, so callers can gate any VellaNia chrome on it.
     */
    boolean reported() {
        return guild != null;
    }

    /** The cached VellaNia server name, or null if none / still resolving. */
    String name() {
        Loaded l = guild == null ? null : loaded.get(guild);
        return l == null ? null : l.name;
    }

    /**
     * The "Connected to &lt;name&gt;" text, or null when the server reported nothing. Falls back to
     * "Connected to VellaNia" while the name is unknown.
     */
    String line() {
        if (guild == null) return null;
        String n = name();
        return n == null ? "Connected to VellaNia" : "Connected to " + n;
    }

    /** Draws the cached logo; returns the width it occupies at {@link #ICON} (0 when no logo is cached). */
    int drawIcon(GuiGraphics g, int x, int y) {
        Loaded l = guild == null ? null : loaded.get(guild);
        return l == null ? 0 : drawIcon(g, l, x, y);
    }

    /**
     * The VellaNia logo at ({@code x},{@code y}) at {@link #ICON} from its native square. Returns the width
     * drawn (0 when no logo).
     */
    private static int drawIcon(GuiGraphics g, Loaded l, int x, int y) {
        if (l.icon == null) return 0;
        Cv.icon(g, l.icon, x, y, ICON, l.size);
        return ICON;
    }

    /**
     * The corner connected badge (server name with the VellaNia logo). Suppressed when the HUD is hidden,
     * over the F3 screen, or while a cam is capturing.
     */
    void renderHud(GuiGraphics g, CamConfig.Badge corner) {
        if (corner == CamConfig.Badge.OFF || guild == null) return;
        var mc = mc();
        if (mc.player == null || Cv.hudHidden() || mc.getDebugOverlay().showDebugScreen() || capturing.getAsBoolean()) {
            return;
        }
        Loaded l = loaded.get(guild);
        if (l == null) return;
        Font f = mc.font;
        final int PAD = 4;
        String name = fit(f, l.name, MAX_NAME_WIDTH);
        // 4 px gap between logo and name.
        int iconW = l.icon == null ? 0 : ICON + 4;

        int w = iconW + f.width(name);
        int h = ICON;
        boolean left = corner == CamConfig.Badge.TOP_LEFT || corner == CamConfig.Badge.BOTTOM_LEFT;
        boolean top = corner == CamConfig.Badge.TOP_LEFT || corner == CamConfig.Badge.TOP_RIGHT;
        int x = left ? PAD : g.guiWidth() - PAD - w;
        int y = top ? PAD : g.guiHeight() - PAD - h;
        // Top-right: move below the status effect icons.
        if (top && !left && !mc.player.getActiveEffects().isEmpty()) y += 52;

        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0x66000000);
        drawIcon(g, l, x, y);
        // Centres the 8 px text line in the 16 px badge: (16 - 8) / 2 = 4.
        Cv.text(g, f, name, x + iconW, y + (h - 8) / 2, 0xFFFFFFFF, true);
    }

    /** {@code s} clipped (with "...") to {@code maxW} px at this font, so a long name can't crush the row. */
    static String fit(Font f, String s, int maxW) {
        if (f.width(s) <= maxW) return s;
        // Reserves the ellipsis width first, so the result including "..." stays within maxW.
        return f.plainSubstrByWidth(s, maxW - f.width("...")) + "...";
    }

    /**
     * "VellaNia GameLink" / "Connected to <name>" with the VellaNia logo — a custom {@link Toast}. Shown once
     * when the server's name arrives; hidden after its display time or once the guild is cleared.
     */
    private final class ConnectedToast implements Toast {
        private static final Identifier BACKGROUND = Cv.vanillaId("toast/advancement");
        private static final long SHOW_MS = 5000L;

        private final String forGuild;
        private Visibility visibility = Visibility.SHOW;

        ConnectedToast(String forGuild) {
            this.forGuild = forGuild;
        }

        @Override
        public Visibility getWantedVisibility() {
            return visibility;
        }

        @Override
        public void update(ToastManager manager, long shownMs) {
            Loaded l = loaded.get(forGuild);
            // Hides once clear() removes the guild, or after 5000 ms times the notification
            // multiplier (e.g. 2.0 gives 10 s).
            visibility = l != null && !(shownMs >= SHOW_MS * manager.getNotificationDisplayTimeMultiplier())
                    ? Visibility.SHOW : Visibility.HIDE;
        }

        @Override
        public void render(GuiGraphics g, Font font, long shownMs) {
            draw(g, font);
        }

        private void draw(GuiGraphics g, Font font) {
            Cv.sprite(g, BACKGROUND, 0, 0, width(), height());
            Loaded l = loaded.get(forGuild);
            int textX = 8;
            if (l != null && l.icon != null) {
                drawIcon(g, l, 8, 8);
                textX = 8 + ICON + 6;
            }
            Cv.text(g, font, "VellaNia GameLink", textX, 7, 0xFFFFFF00, false);
            // Empty when the guild was cleared while the toast was still on screen.
            String name = l == null ? "" : l.name;
            Cv.text(g, font, fit(font, "Connected to " + name, width() - textX - 6), textX, 18, 0xFFFFFFFF, false);
        }
    }
}
