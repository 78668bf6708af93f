package com.vellania.minecraft.cam.client;

import com.vellania.minecraft.JdkHttpSender;
import com.vellania.minecraft.cam.CamConfig;
import com.vellania.minecraft.cam.GatewayClient;
import com.vellania.minecraft.voice.VoiceMessage;
import com.vellania.minecraft.voice.VoiceRange;
import com.vellania.minecraft.voice.VoiceUpdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proximity voice: while the server has it on, the positions of this player and the players
 * around them are sent to the VellaNia app, once the app has allowed the position scope. No audio
 * goes through here.
 *
 * <p>The voice range is cycled with a key and sent to the server; the server's next update
 * confirms it.
 */
final class CamVoice {
    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaCam");

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /**
     * UNKNOWN goes to CHECKING, then OK or ASKING; ASKING ends in OK or REFUSED. Falling back to
     * UNKNOWN means check again later.
     */
    private enum Scope {UNKNOWN, CHECKING, OK, ASKING, REFUSED}

    private final CamConfig config;
    private final JdkHttpSender http;
    private final Consumer<String> say;

    // Key that cycles the voice range.
    private final KeyMapping rangeKey = Cv.voiceRangeKey();
    // Posts messages to the VellaNia app, one at a time.
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaCam-voice");
        t.setDaemon(true);
        return t;
    });
    /**
     * A thread of its own because ask() can block for minutes while polling; on the sender it
     * would hold up messages.
     */
    private final ExecutorService asker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VellaNiaCam-voice-ask");
        t.setDaemon(true);
        return t;
    });

    private VoiceUpdate state;
    private int ticks;
    /**
     * At most one position message out at a time; ticks skip sending while one is pending.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();
    // Set once an "on" message has gone out, so "off" is sent at most once and only after one.
    private final AtomicBoolean sentOn = new AtomicBoolean();
    // The token the last "on" message was sent with, used for the matching "off".
    private volatile String onToken = "";
    // Server addresses where the app denied the scope; kept for the whole run.
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    // 401/403 answers in a row; the second one stops sending until the next join.
    private volatile int refusals;
    // The range just asked for and not yet confirmed by the server.
    private VoiceRange pendingRange;
    /**
     * pendingRange is only used for 2 s after the key press, in case the server never confirms it.
     */
    private long pendingUntil;
    // No message goes out before this time.
    private volatile long waitUntil;
    private volatile Scope scope = Scope.UNKNOWN;
    private volatile boolean askedThisSession;
    // Counts joins, so an ask still polling for an earlier server leaves this one's scope alone.
    private volatile int session;
    // The last problem logged, so the same one is not logged again for every message.
    private volatile String lastProblem = "";
    // Sends a range key to the server and tells whether it could.
    private volatile Predicate<String> rangeSender;

    CamVoice(CamConfig config, JdkHttpSender http, Consumer<String> say) {
        this.config = config;
        this.http = http;
        this.say = say;
    }

    KeyMapping rangeKey() {
        return rangeKey;
    }

    void setRangeSender(Predicate<String> s) {
        this.rangeSender = s;
    }

    void onPayload(String json) {
        VoiceUpdate u = VoiceUpdate.parse(json);
        if (u == null) return; // unreadable update: keep the current state
        // Logging and the scope check or "off" happen only when on/off changes, not on every
        // update.
        boolean wasOn = state != null && state.on();
        state = u;
        LocalPlayer me = mc().player;
        if (pendingRange != null && me != null && u.on()
                && u.rangeOf(me.getUUID().toString()) == pendingRange) {
            pendingRange = null; // the server confirmed the range
        }
        if (u.on() && !wasOn) {
            LOG.info("Proximity voice is on on this server");
            checkScope();
        } else if (!u.on() && wasOn) {
            LOG.info("Proximity voice is off {}", u.optedOut() ? "for this player" : "on this server");
            sendOff();
        }
    }

    void onJoin() {
        // Sent before state is cleared, so it goes out with the previous session's token.
        sendOff();
        session++;
        refusals = 0;
        pendingRange = null;
        state = null;
        scope = Scope.UNKNOWN;
        askedThisSession = false;
        waitUntil = 0;
        ticks = 0;
    }

    void onDisconnect() {
        sendOff();
        state = null;
        scope = Scope.UNKNOWN;
    }

    // Status text, or null when the server has said nothing about voice.
    String line() {
        VoiceUpdate u = state;
        if (u == null) return null;
        if (u.on()) {
            return scope == Scope.REFUSED ? "on, not allowed in the app" : "on (" + rangeLabel(u) + ")";
        }
        return u.optedOut() ? "off for you" : "off on this server";
    }

    // The action the voice button offers, from the server's state alone, or null for none.
    String buttonAction() {
        VoiceUpdate u = state;
        if (u == null) return null;
        if (u.on()) return "off";
        return u.optedOut() ? "on" : null;
    }

    private String rangeLabel(VoiceUpdate u) {
        LocalPlayer p = mc().player;
        VoiceRange r = p == null ? VoiceRange.NORMAL : u.rangeOf(p.getUUID().toString());
        return r.label + ", " + u.ranges().blocks(r) + " blocks";
    }

    void tick() {
        while (rangeKey.consumeClick()) cycleRange();
        VoiceUpdate u = state;
        if (u == null || !u.on() || mc().level == null || mc().player == null) return;
        // Spectators send nothing.
        if (mc().player.isSpectator()) {
            // sentOn makes this send "off" once, not every tick.
            sendOff();
            return;
        }
        long now = System.currentTimeMillis();
        if (scope == Scope.UNKNOWN && now >= waitUntil) checkScope();
        // A message every second tick, once the app has allowed it.
        if (++ticks % 2 != 0) return;
        if (scope != Scope.OK || now < waitUntil) return;
        String token = config.gatewayToken();
        if (token.isEmpty()) {
            // An empty token cannot be sent; the scope is checked again instead.
            scope = Scope.UNKNOWN;
            checkScope();
            return;
        }
        if (!inFlight.compareAndSet(false, true)) return;
        String body;
        try {
            body = VoiceMessage.body(build(u));
        } catch (RuntimeException e) {
            // Every path that does not reach the sender must clear inFlight, or sending stops for
            // good.
            inFlight.set(false);
            return;
        }
        // Set before the post, so "off" follows even if the post itself fails.
        onToken = token;
        sentOn.set(true);
        try {
            sender.execute(() -> {
                try {
                    GatewayClient.Sent s = GatewayClient.postMessages(http, token, body);
                    if (s.ok()) {
                        refusals = 0;
                        lastProblem = "";
                    } else {
                        handleError(s);
                    }
                } finally {
                    inFlight.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            inFlight.set(false);
        }
    }

    private Map<String, Object> build(VoiceUpdate u) {
        LocalPlayer me = mc().player;
        VoiceMessage.Seen self = new VoiceMessage.Seen(me.getUUID().toString(),
                me.getX(), me.getY(), me.getZ());
        List<VoiceMessage.Seen> others = new ArrayList<>();
        for (AbstractClientPlayer p : mc().level.players()) {
            // Spectators stay in the list with their flag; only this player and dead or removed
            // players are left out.
            if (p == me || p.isDeadOrDying() || p.isRemoved()) continue;
            others.add(new VoiceMessage.Seen(p.getUUID().toString(),
                    p.getX(), p.getY(), p.getZ(), p.isSpectator()));
        }
        return VoiceMessage.on(u, Cv.dimensionId(mc().level), self, me.getYRot(), others);
    }

    // Waits before the next message depending on the app's answer; a second refusal in a row
    // stops sending until the next join.
    private void handleError(GatewayClient.Sent s) {
        long now = System.currentTimeMillis();
        String why = switch (s.status()) {
            case 401, 403 -> {
                // 401 and 403 share one count; only a successful post resets it, so other errors
                // in between do not.
                int n = ++refusals;
                String c = s.status() == 401 ? "bad_token" : "no_scope";
                if (n >= 2) {
                    scope = Scope.REFUSED;
                    LOG.info("Proximity voice: the VellaNia app refused twice ({}); not sending until you rejoin",
                            c);
                    yield c;
                }
                waitUntil = now + 5000;
                // tick then calls checkScope after the wait. ask() will not ask the app again
                // because askedThisSession is already set.
                scope = Scope.UNKNOWN; // check the scope again, once
                yield c;
            }
            case 404 -> {
                waitUntil = now + 10000;
                yield "no_route";
            }
            case 400 -> {
                waitUntil = now + 60000;
                yield "not_supported";
            }
            case 429 -> {
                // retryAfter is in seconds, at least 1: 0 gives 1000 ms, 30 gives 30000 ms.
                waitUntil = now + Math.max(1, s.retryAfter()) * 1000L;
                yield "slow_down";
            }
            case 0 -> {
                waitUntil = now + 5000;
                yield "unreachable";
            }
            default -> {
                waitUntil = now + 5000;
                yield "HTTP " + s.status();
            }
        };
        // Logged only when the reason changes, not for every failed message.
        if (!why.equals(lastProblem)) {
            lastProblem = why;
            LOG.info("Proximity voice: the VellaNia app answered {} ({}); waiting before the next message",
                    s.status(), s.code());
        }
    }

    // Tells the app voice is off, once, if an "on" message went out; asynchronous, and only
    // when there is a token to send it with.
    private void sendOff() {
        // getAndSet clears the flag, so two calls in a row send one "off".
        if (!sentOn.getAndSet(false)) return;
        String token = onToken;
        if (token == null || token.isEmpty()) return;
        String body = VoiceMessage.body(VoiceMessage.off());
        try {
            sender.execute(() -> GatewayClient.postMessages(http, token, body));
        } catch (RejectedExecutionException ignored) {
            // the sender is shut down; nothing can be sent now
        }
    }

    private void cycleRange() {
        VoiceUpdate u = state;
        LocalPlayer p = mc().player;
        if (p == null) return;
        if (u == null) {
            Cv.actionBar(Component.literal("Proximity voice is not available on this server"));
            return;
        }
        if (!u.on()) {
            Cv.actionBar(Component.literal(u.optedOut()
                    ? "Proximity voice is off for you (/gvvoice on)"
                    : "Proximity voice is off on this server"));
            return;
        }
        long now = System.currentTimeMillis();
        VoiceRange current = pendingRange != null && now < pendingUntil
                ? pendingRange : u.rangeOf(p.getUUID().toString());
        VoiceRange next = current.next();
        Predicate<String> send = rangeSender;
        boolean sent;
        try {
            sent = send != null && send.test(next.key);
        } catch (RuntimeException e) {
            sent = false;
        }
        if (!sent) {
            Cv.actionBar(Component.literal("This server cannot change your voice range"));
            return;
        }
        // Nothing changes locally: the server's next update carries the new range. Until then
        // the range just sent is what the next press starts from.
        pendingRange = next;
        pendingUntil = now + 2000;
        Cv.actionBar(Component.literal("Voice range: " + next.label + " (" + u.ranges().blocks(next) + " blocks)"));
    }

    private void checkScope() {
        // CHECKING stops a second check from starting while one is queued or running.
        if (scope != Scope.UNKNOWN) return;
        scope = Scope.CHECKING;
        String token = config.gatewayToken();
        String address = serverAddress();
        int mine = session;
        try {
            asker.execute(() -> {
                try {
                    List<String> scopes = GatewayClient.scopes(http, token);
                    if (scopes != null && scopes.contains("position")) {
                        scope = Scope.OK;
                        return;
                    }
                    ask(address, mine);
                } catch (IOException | RuntimeException e) {
                    // Try again later.
                    waitUntil = System.currentTimeMillis() + 10000;
                    scope = Scope.UNKNOWN;
                }
            });
        } catch (RejectedExecutionException e) {
            scope = Scope.UNKNOWN;
        }
    }

    // Asks the app for the scope at most once per session, then polls for the answer.
    private void ask(String address, int mine) {
        if (address != null && DENIED.contains(address)) {
            scope = Scope.REFUSED;
            return;
        }
        // A second ask in one session is not made; the scope is treated as refused.
        if (askedThisSession) {
            scope = Scope.REFUSED;
            return;
        }
        // Claimed before the app is asked anything, so nothing asks a second time meanwhile.
        askedThisSession = true;
        scope = Scope.ASKING;
        if (!GatewayClient.available(http)) {
            waitUntil = System.currentTimeMillis() + 10000;
            askedThisSession = false; // nothing was asked, so it may be asked later
            scope = Scope.UNKNOWN;
            return;
        }
        GatewayClient.Started s = GatewayClient.startPairing(http, address, true);
        if (s.pairId() == null) {
            LOG.info("Proximity voice: could not ask VellaNia: {}", s.message());
            scope = Scope.REFUSED;
            return;
        }
        say.accept("This server has proximity voice. Check the VellaNia app and press Allow "
                + "so it can place voices by where players are.");
        // Polls for up to 125 s, every 1.5 s: at most about 84 polls.
        long until = System.currentTimeMillis() + 125000L;
        while (System.currentTimeMillis() < until) {
            GatewayClient.Poll p = GatewayClient.poll(http, s.pairId());
            if (session != mine) return; // joined another server meanwhile
            switch (p.status()) {
                case "approved" -> {
                    if (p.token() == null) {
                        // Approved without a token: nothing to send with.
                        scope = Scope.REFUSED;
                        return;
                    }
                    // The token is stored with this server's address.
                    config.adoptGatewayToken(p.token(), address);
                    try {
                        config.save();
                    } catch (IOException e) {
                        LOG.info("Proximity voice allowed, but the setting could not be saved: {}",
                                e.toString());
                    }
                    scope = Scope.OK;
                    say.accept("Proximity voice is allowed. Join a VellaNia voice channel to hear "
                            + "nearby players by where they are.");
                    return;
                }
                case "denied", "expired", "error" -> {
                    if ("denied".equals(p.status()) && address != null) DENIED.add(address);
                    scope = Scope.REFUSED;
                    say.accept("Proximity voice was not allowed in VellaNia, so everyone is heard as "
                            + "usual. " + ("denied".equals(p.status())
                            ? "Restart Minecraft to be asked again."
                            : "Rejoin the server to be asked again."));
                    return;
                }
                default -> {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        // No answer in time counts as refused until the next join.
        if (session == mine) scope = Scope.REFUSED;
    }

    private static String serverAddress() {
        ServerData s = mc().getCurrentServer();
        // Null for single player; ask() then never records a denial.
        return s == null ? null : s.ip;
    }
}
