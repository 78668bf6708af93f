package com.vellania.minecraft.voice;

import com.vellania.minecraft.Json;
import com.vellania.minecraft.Reporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Proximity voice state: whether it is on, who has opted out, which players
 * are online and listening, each player's spoken tier, and the payload each
 * listening player is due.
 *
 * One monitor serializes the state, the clock is injectable, and nothing
 * here knows about Bukkit or the transport.
 */
public final class VoiceHub {

    /** The largest players payload the hub builds, in characters. */
    public static final int MAX_PAYLOAD = 32_000;

    /** The ceiling on a single frame on the wire. */
    public static final int MAX_WIRE = 32_767;

    /** One player's send record. */
    private static final class Told {
        /** The status key last recorded, null until then. */
        String key;
        /** The exact payload last sent. */
        String payload;
        /** When a payload was last sent, for the rate limit. */
        long at = Long.MIN_VALUE / 2;
    }

    /** Bounds of the per-player send gap, milliseconds. @see #minGapMillis(). */
    static final long BASE_GAP_MS = 250;
    /**
     * Gap is 2 ms per online player within 250 to 5_000: 100 players give 250, 1_000 give 2_000,
     * 3_000 give 5_000.
     */
    static final long GAP_PER_PLAYER_MS = 2;
    static final long MAX_GAP_MS = 5_000;

    /** Range picks one player may make per second. */
    static final int RANGE_PER_SECOND = 5;

    /**
     * While the shared payload does not fit, how often the version is bumped
     * so per-player payloads are built again.
     */
    static final long BIG_REFRESH_MS = 5_000;

    /** The off payloads: voice off, and off because the player opted out. */
    public static final String OFF = off(false);
    public static final String OFF_OPTED = off(true);

    private final VoiceOptOut optOut;
    private final LongSupplier clock;

    private VoiceConfig config;
    /** Online players in join order. */
    private final Set<UUID> online = new LinkedHashSet<>();

    /** The players whose client currently listens. */
    private final Set<UUID> listening = new HashSet<>();

    /** Each player's last picked tier. */
    private final Map<UUID, VoiceRange> ranges = new HashMap<>();

    /** What was last sent to each online player. */
    private final Map<UUID, Told> told = new HashMap<>();

    /** Per-player pick limiter: {window start, picks}. */
    private final Map<UUID, long[]> rangeWindow = new HashMap<>();

    /** Bumped on every change that affects the payload. */
    private long version = 1;
    /** When {@link #version} last changed. */
    private long versionAt;

    /**
     * The payload built over all online players, shared by every on
     * recipient; null when it does not fit under {@link #MAX_PAYLOAD}.
     */
    private String shared;
    /** Whether {@link #shared} was built for the current {@link #version}. */
    private boolean sharedBuilt;

    public VoiceHub(VoiceConfig config, VoiceOptOut optOut, LongSupplier clock) {
        this.config = config == null ? VoiceConfig.OFF : config;
        this.optOut = optOut;
        this.clock = clock;
        // Refresh and stagger timing count from construction until the first change.
        this.versionAt = clock.getAsLong();
    }

    /** The off payload, flagged opted_out when the player opted out. */
    private static String off(boolean opted) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("on", false);
        if (opted) m.put("opted_out", true);
        return Json.write(m);
    }

    public synchronized void join(UUID uuid) {
        // Only a newly added player bumps the version.
        if (uuid != null && online.add(uuid)) changed();
    }

    public synchronized void quit(UUID uuid) {
        if (uuid == null) return;
        // Forget the send record, so a reconnect is sent its status afresh.
        told.remove(uuid);
        rangeWindow.remove(uuid);
        listening.remove(uuid);
        boolean was = online.remove(uuid);
        ranges.remove(uuid);
        if (was) changed();
    }

    /**
     * A player's range pick. Returns the tier recognized and recorded, or
     * null for an unknown word, a text over 16 characters, or a pick past
     * the per-player per-second limit.
     */
    public synchronized VoiceRange pick(UUID uuid, String arg) {
        if (uuid == null || !online.contains(uuid)) return null;
        long now = clock.getAsLong();
        // A fixed one-second window per player, also reset when the clock runs backwards.
        long[] window = rangeWindow.computeIfAbsent(uuid, k -> new long[] {now, 0});
        if (now - window[0] >= 1_000 || now < window[0]) { window[0] = now; window[1] = 0; }
        // Counted before parsing, so unknown words use up picks too: the sixth pick inside one
        // second is refused.
        if (window[1] >= RANGE_PER_SECOND) return null;
        window[1]++;
        VoiceRange found = (arg == null || arg.length() > VoiceRange.MAX_LENGTH)
                ? null : VoiceRange.of(arg);
        if (found == null) return null;
        // Re-picking the current tier does not bump the version.
        if (ranges.put(uuid, found) != found) changed();
        return found;
    }

    /**
     * Record or clear a player's proximity-voice opt-out. Counts as a change
     * only when the stored value actually changed ({@link VoiceOptOut#set}
     * reports that).
     */
    public synchronized boolean setOptedOut(UUID uuid, boolean out) {
        // Short-circuits, so the store is only asked when uuid and optOut are present.
        if (uuid == null || optOut == null || !optOut.set(uuid.toString(), out)) return false;
        changed();
        return true;
    }

    public synchronized void reload(VoiceConfig next) {
        config = next == null ? VoiceConfig.OFF : next;
        changed();
    }

    /** The live config (see {@link #statusLine}). */
    public synchronized VoiceConfig config() { return config; }

    public synchronized boolean enabled() { return config.enabled(); }

    /** Whether this player chose off (per-player; independent of {@link #enabled}). */
    public boolean optedOut(UUID uuid) {
        return uuid != null && optOut != null && optOut.isOff(uuid.toString());
    }

    /** Whether a stored uuid string is opted out. */
    public boolean optedOut(String uuid) { return optOut != null && optOut.isOff(uuid); }

    /** A player's spoken tier; normal until they say otherwise. */
    public synchronized VoiceRange range(UUID uuid) {
        return ranges.getOrDefault(uuid, VoiceRange.NORMAL);
    }

    /**
     * What to send to {@code player} right now, recorded as sent, or null
     * when there is nothing new for them. {@code nearestFirst} orders the
     * players for a per-player build when the shared payload does not fit;
     * it is only called then.
     */
    public synchronized String due(UUID player, boolean listens, Supplier<List<UUID>> nearestFirst) {
        if (player == null || !online.contains(player)) return null;
        boolean wasListening = listening.contains(player);
        if (listens != wasListening) {
            if (listens) listening.add(player); else listening.remove(player);
            // An opted-out player is never in the payload, so their listening does not change it.
            if (!optedOut(player)) changed();
        }
        // A non-listening player gets nothing and their send record stays as it was.
        if (!listens) return null;
        long now = clock.getAsLong();
        String key;
        if (!config.enabled()) {
            key = "off";
        } else if (optedOut(player)) {
            key = "opted";
        } else {
            // A null build also counts as built, so an oversized list is measured once per
            // version, not per recipient.
            if (!sharedBuilt) {
                shared = build(online);
                sharedBuilt = true;
            }
            // Without a shared payload, move the version on now and then so per-player payloads refresh.
            if (shared == null && now - versionAt >= BIG_REFRESH_MS) {
                version++;
                versionAt = now;
            }
            // The version in the key makes every change look new to each recipient.
            key = "on:" + version;
        }
        Told state = told.computeIfAbsent(player, k -> new Told());
        long gap = minGapMillis();
        // Same version already recorded, or the rate-limit gap not yet passed.
        if (key.equals(state.key) || now - state.at < gap) return null;
        // Spread repeat sends of one version over a short per-player delay.
        if (state.key != null && now - versionAt < stagger(player, gap)) return null;
        String status = switch (key) {
            case "off" -> OFF;
            case "opted" -> OFF_OPTED;
            default -> shared != null ? shared
                    : build(nearestFirst == null ? new ArrayList<>(listening) : nearestFirst.get());
        };
        if (status == null) return null;
        // The key is recorded even when the payload matches the last one sent, so that version is
        // not retried; the rate limit still runs from the last real send.
        state.key = key;
        if (status.equals(state.payload)) return null;
        state.at = now;
        state.payload = status;
        return status;
    }

    /** The deterministic per-player delay, bounded by the current gap. */
    private long stagger(UUID player, long gap) {
        // E.g. 100 online with a 250 ms gap: spread 200, so delays of 0 to 199 ms by hash.
        long spread = Math.min(gap, online.size() * 2L);
        // floorMod keeps negative hash codes in range; spread 0 with nobody online never reaches a
        // modulo.
        return spread <= 1 ? 0 : Math.floorMod(player.hashCode(), spread);
    }

    /** Whether the last status recorded for this player was an on payload. */
    public synchronized boolean toldOn(UUID player) {
        Told t = told.get(player);
        return t != null && t.key != null && t.key.startsWith("on:");
    }

    /** Clear every player's send record, so each is sent their status again. */
    public synchronized void forgetTold() {
        told.clear();
    }

    /** The online players in join order. */
    synchronized List<UUID> onlinePlayers() {
        return new ArrayList<>(online);
    }

    /** The minimum gap between two sends to one player, growing with the online count. */
    synchronized long minGapMillis() {
        // Read by due() while already holding the monitor; the lock is reentrant.
        return Math.min(MAX_GAP_MS, Math.max(BASE_GAP_MS, online.size() * GAP_PER_PLAYER_MS));
    }

    private void changed() {
        version++;
        versionAt = clock.getAsLong();
        // The shared payload is rebuilt on the next on request.
        sharedBuilt = false;
        shared = null;
    }

    /**
     * The on payload: the configured ranges plus every online, listening,
     * not-opted-out player in {@code order} with their tier, cut off before
     * it would pass {@link #MAX_PAYLOAD}. Null when built over all online
     * players and the list had to be cut.
     */
    private String build(Iterable<UUID> order) {
        Map<String, Object> ranges = new LinkedHashMap<>();
        ranges.put("whisper", config.whisper());
        ranges.put("normal", config.normal());
        ranges.put("shout", config.shout());

        Map<String, Object> head = new LinkedHashMap<>();
        head.put("v", 1);
        head.put("on", true);
        head.put("ranges", ranges);
        // The players object is appended piece by piece so the size can be checked per entry.
        String start = Json.write(head);
        // Presizing only: about 64 characters per listener, counted up to 700.
        StringBuilder sb = new StringBuilder(start.length() + 64 * Math.min(listening.size(), 700));
        // The head's closing brace is dropped so the players object can be spliced in before it.
        sb.append(start, 0, start.length() - 1).append(",\"players\":{");
        boolean first = true;
        boolean cut = false;
        for (UUID id : order) {
            // Re-checked here because a nearest-first order may name players who left or stopped
            // listening.
            if (id == null || !online.contains(id) || !listening.contains(id) || optedOut(id)) continue;
            String entry = (first ? "" : ",") + "\"" + id + "\":\""
                    + this.ranges.getOrDefault(id, VoiceRange.NORMAL).key + "\"";
            // The 2 reserves room for the closing "}}".
            if (sb.length() + entry.length() + 2 > MAX_PAYLOAD) { cut = true; break; }
            sb.append(entry);
            first = false;
        }
        sb.append("}}");
        if (cut && order == online) return null; // the shared payload must list everyone
        return sb.toString();
    }

    /** The configured setting, as a status line. */
    public String statusLine() {
        VoiceConfig c = config();
        return c.enabled()
                ? "Proximity voice: on (whisper " + c.whisper() + ", normal " + c.normal()
                        + ", shout " + c.shout() + " blocks)."
                : "Proximity voice: off (voice.enabled in the config file turns it on).";
    }

    /**
     * A warning when voice is on but reports are not configured or are
     * failing, null otherwise.
     */
    public String reportWarning(Reporter.Status status, long now) {
        if (!enabled() || status == null) return null;
        if (!status.configured()) {
            return "Proximity voice needs reports to VellaNia: set the endpoint and token first.";
        }
        // Reports count as stale after a minute without one.
        boolean stale = !status.everReported() || now - status.lastReportMillis() > 60_000L;
        if (!stale && status.problem().isEmpty()) return null;
        return "Proximity voice is on, but reports to VellaNia are failing, so VellaNia "
                + "treats it as off until they work again"
                + (status.problem().isEmpty() ? "." : " (" + status.problem() + ").");
    }

    /** Handles {@code /gvvoice} with its argument; returns the lines to print. */
    public List<String> command(UUID uuid, String arg) {
        // Trimmed and lowercased with ROOT, so "  OFF " matches "off".
        String a = arg == null ? "" : arg.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        boolean on = enabled();
        switch (a) {
            // The message is printed whether or not the stored value changed.
            case "off" -> { setOptedOut(uuid, true);
                out.add("Proximity voice is off for you: in VellaNia you hear everyone,"
                        + " and they hear you, as usual. /gvvoice on turns it back on."); }
            case "on" -> { setOptedOut(uuid, false);
                out.add(on
                    ? "Proximity voice is on for you: with the VellaNia GameLink mod,"
                       + " players in your VellaNia voice channel are heard by distance and direction."
                       + " /gvvoice off turns it off."
                    : "Proximity voice is on for you, but this server has it switched off."); }
            case "", "status" -> {
                out.add("Proximity voice on this server: " + (on ? "on" : "off") + ".");
                out.add(optedOut(uuid) ? "For you: off. /gvvoice on turns it on."
                        : "For you: on. /gvvoice off turns it off."); }
            default -> out.add("Type /gvvoice on, /gvvoice off, or /gvvoice to see whether proximity voice is on.");
        }
        return out;
    }
}
