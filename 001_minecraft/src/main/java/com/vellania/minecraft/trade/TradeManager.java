package com.vellania.minecraft.trade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Trade requests and open trade sessions between players.
 *
 * A player asks another to trade; once the target accepts, both sides mark
 * themselves ready, and when both are ready a countdown of
 * {@link #COUNTDOWN_MS} starts. Any change to either offer drops both sides
 * back to unready. When the countdown runs out with both sides still ready,
 * {@link #tick} reports the session as complete; a session open longer than
 * {@link #SESSION_MAX_MS} is reported as timed out.
 *
 * A player may have one pending outgoing request at a time, may be the
 * target of at most one pending request, and may sit in one open session.
 * Pending requests expire after {@link #REQUEST_TTL_MS}.
 *
 * Pure state: times are passed in, and nothing here knows about Bukkit or
 * inventories.
 */
public final class TradeManager {

    /** How long a pending request waits for someone to accept it. */
    public static final long REQUEST_TTL_MS = 60_000;
    /** The last-chance countdown once both sides are ready. */
    public static final long COUNTDOWN_MS = 3_000;
    /** Hard cap on a single session's length. */
    public static final long SESSION_MAX_MS = 600_000;

    /** Minimum time between two requests from the same player. */
    public static final long REQUEST_COOLDOWN_MS = 3_000;

    public enum RequestResult { SENT, SELF, YOU_BUSY, THEM_BUSY, TOO_FAST, ALREADY_ASKED }

    /** How a due session ends. */
    public enum Outcome { COMPLETE, TIMEOUT }

    /** A session handed back by {@link #tick} together with its outcome. */
    public record Due(Session session, Outcome outcome) {}

    /** One live trade session between a requester and the target who accepted. */
    public static final class Session {
        private final String playerA; // the requester
        private final String playerB; // the target who accepted
        private final long startedAt;
        private boolean readyA;
        private boolean readyB;
        /** When the countdown runs out; 0 while no countdown is running. */
        private long countdownEnds;
        private boolean over;

        Session(String a, String b, long now) {
            playerA = a;
            playerB = b;
            startedAt = now;
        }

        public String a() { return playerA; }

        public String b() { return playerB; }

        /** The other side of the session. */
        public String other(String id) {
            // Any id other than playerA gets playerA back.
            return id.equals(playerA) ? playerB : playerA;
        }

        public boolean has(String id) { return id.equals(playerA) || id.equals(playerB); }

        /**
         * Any id other than playerA reports readyB.
         */
        public boolean ready(String id) { return id.equals(playerA) ? readyA : readyB; }

        public boolean counting() { return countdownEnds != 0; }

        /** Milliseconds left on the countdown, 0 when none is running. */
        public long countdownLeft(long now) {
            return countdownEnds == 0 ? 0 : Math.max(0, countdownEnds - now);
        }

        public boolean over() { return over; }
    }

    private record Request(String from, String to, long at) {}

    /**
     * Keyed by target, so a target holds at most one pending request; insertion order makes scans
     * visit the oldest first.
     */
    private final Map<String, Request> requestsByTarget = new LinkedHashMap<>();
    /** One live session per participant, so both names index it. */
    private final Map<String, Session> sessions = new HashMap<>();
    /** Per-requester cooldown clock. */
    private final Map<String, Long> lastRequest = new HashMap<>();

    /** Ask {@code to} to trade with {@code from}. */
    public RequestResult request(String from, String to, long now) {
        // Expire first, so a request past its TTL no longer blocks a new one as ALREADY_ASKED or
        // THEM_BUSY.
        expire(now);
        if (from.equals(to)) return RequestResult.SELF;
        // already_asked outranks busy: asking twice is a mistake
        Request again = requestsByTarget.get(to);
        if (again != null && again.from.equals(from)) return RequestResult.ALREADY_ASKED;
        if (sessions.containsKey(from) || pendingFrom(from) != null) return RequestResult.YOU_BUSY;
        Long last = lastRequest.get(from);
        // Strict comparison: with a request sent at 10_000, one at 12_999 is TOO_FAST and one at
        // 13_000 goes through.
        if (last != null && now - last < REQUEST_COOLDOWN_MS) return RequestResult.TOO_FAST;
        if (sessions.containsKey(to)) return RequestResult.THEM_BUSY;
        Request existing = requestsByTarget.get(to);
        if (existing != null)
            return existing.from.equals(from) ? RequestResult.ALREADY_ASKED : RequestResult.THEM_BUSY;
        // Only a sent request starts the cooldown; rejected attempts leave the clock where it was.
        lastRequest.put(from, now);
        // keep the cooldown map bounded: drop entries whose cooldown has passed
        if (lastRequest.size() > 1_000)
            lastRequest.entrySet().removeIf(e -> now - e.getValue() > REQUEST_COOLDOWN_MS);
        requestsByTarget.put(to, new Request(from, to, now));
        return RequestResult.SENT;
    }

    /**
     * Linear scan; the YOU_BUSY check keeps this to at most one request per requester.
     */
    private Request pendingFrom(String from) {
        for (Request r : requestsByTarget.values()) if (r.from.equals(from)) return r;
        return null;
    }

    /** The requester waiting on {@code to}, or null. */
    public String requesterOf(String to, long now) {
        expire(now);
        Request r = requestsByTarget.get(to);
        return r == null ? null : r.from;
    }

    /** Accept: consume the request and open the session. Null if none can be opened. */
    public Session accept(String to, long now) {
        expire(now);
        // The request is consumed even when no session can open, so a failed accept also drops it.
        Request r = requestsByTarget.remove(to);
        // The requester may have accepted someone else's request since asking, so both sides are
        // checked again here.
        if (r == null || sessions.containsKey(r.from) || sessions.containsKey(to)) return null;
        Session s = new Session(r.from, to, now);
        // Both names map to the same Session object; end() and openSessions() rely on that.
        sessions.put(r.from, s);
        sessions.put(to, s);
        return s;
    }

    /** Decline an incoming request; returns the requester, or null. */
    public String decline(String to) {
        Request r = requestsByTarget.remove(to);
        return r == null ? null : r.from;
    }

    /** Withdraw the player's pending outgoing request; returns the target, or null. */
    public String withdraw(String from) {
        Request r = pendingFrom(from);
        if (r == null) return null;
        requestsByTarget.remove(r.to);
        return r.to;
    }

    public Session sessionOf(String id) { return sessions.get(id); }

    /**
     * Any change to either offer drops BOTH sides back to unready and cancels
     * a running countdown, so a side always confirms what is currently
     * offered. Returns true when anything was actually reset.
     */
    public boolean offerChanged(Session s) {
        // Taken before the reset, so the result reports whether there was anything to undo.
        boolean had = s.readyA || s.readyB || s.countdownEnds != 0;
        s.readyA = false;
        s.readyB = false;
        s.countdownEnds = 0;
        return had;
    }

    /**
     * Record a side's ready state. Returns true exactly when this call armed
     * a fresh countdown.
     */
    public boolean setReady(Session s, String id, boolean ready, long now) {
        // Ended sessions and ids outside the session are ignored; otherwise any id other than
        // playerA would set readyB.
        if (s.over || !s.has(id)) return false;
        if (id.equals(s.playerA)) s.readyA = ready;
        else s.readyB = ready;
        if (s.readyA && s.readyB) {
            // A countdown already running is not restarted. Both ready at 10_000 gives an end of
            // 13_000.
            if (s.countdownEnds == 0) {
                s.countdownEnds = now + COUNTDOWN_MS;
                return true;
            }
        } else {
            // Either side going unready cancels the countdown.
            s.countdownEnds = 0;
        }
        return false;
    }

    /** Close a session for good. */
    public void end(Session s) {
        s.over = true;
        s.countdownEnds = 0;
        // The two-argument remove only drops the entry if it still maps to this session, so a
        // newer session for the same player survives.
        sessions.remove(s.playerA, s);
        sessions.remove(s.playerB, s);
    }

    /**
     * Sessions whose countdown ran out with both sides still ready, plus
     * every session past the hard cap.
     */
    public List<Due> tick(long now) {
        // tick never ends sessions: a reported session is reported again on the next tick until
        // the caller calls end().
        expire(now);
        List<Due> out = new ArrayList<>();
        // each session is indexed under both participants, so skip one already reported
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.over || out.stream().anyMatch(d -> d.session == s)) continue;
            // Completion is checked first, so a session both counted down and past the cap
            // completes.
            if (s.countdownEnds != 0 && now >= s.countdownEnds && s.readyA && s.readyB)
                out.add(new Due(s, Outcome.COMPLETE));
            else if (now - s.startedAt > SESSION_MAX_MS)
                out.add(new Due(s, Outcome.TIMEOUT));
        }
        return out;
    }

    private void expire(long now) {
        // Removes in place; a request made at 0 survives until 60_000 and expires at 60_001.
        for (Iterator<Request> it = requestsByTarget.values().iterator(); it.hasNext(); )
            if (now - it.next().at > REQUEST_TTL_MS) it.remove();
    }

    /** Drop everything a departed player had pending (sessions end elsewhere). */
    public void forget(String id) {
        // Drops the request aimed at this player, then the one they sent.
        requestsByTarget.remove(id);
        Request r = pendingFrom(id);
        if (r != null) requestsByTarget.remove(r.to);
        lastRequest.remove(id);
    }

    /** Sessions open right now. */
    public int openSessions() { return (int) sessions.values().stream().distinct().count(); }
}
