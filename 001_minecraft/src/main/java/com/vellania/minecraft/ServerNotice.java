package com.vellania.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the VellaNia server code from replies and builds and parses the small notice that
 * carries it to players.
 */
public final class ServerNotice {

    /** A longer notice is not parsed. */
    public static final int MAX_PAYLOAD = 128;

    /** The last code pushed to each player, so the same code is not pushed twice. */
    private final Map<UUID, String> told = new ConcurrentHashMap<>();

    /** The server code out of a successful report's reply, or null. */
    public static String fromReply(final String body) {
        // Replies without the key are not parsed at all.
        if (body == null || !body.contains("\"guild\"")) return null;
        final Object parsed;
        try { parsed = JsonParser.parse(body); }
        catch (final IllegalArgumentException e) { return null; }
        // A reply that is not a JSON object, or has a malformed code, gives null.
        return parsed instanceof final Map<?, ?> m ? clean(m.get("guild")) : null;
    }

    /**
     * The notice body: {@code {"v":1,"guild":...}}, built with the same writer the reports
     * use.
     */
    public static String payload(final String guild) {
        // The code is not validated here. Only parse and fromReply check it.
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("guild", guild);
        return Json.write(m);
    }

    /**
     * The code carried by a notice, or null for anything that is not one.
     */
    public static String parse(final String json) {
        // The length cap is applied in chars, before any parsing.
        if (json == null || json.length() > MAX_PAYLOAD) return null;
        final Object parsed;
        try { parsed = JsonParser.parse(json); }
        catch (final IllegalArgumentException e) { return null; }
        return parsed instanceof final Map<?, ?> m ? clean(m.get("guild")) : null;
    }

    /**
     * Non-strings and strings not matching LinkOffer.GUILD both become null.
     */
    private static String clean(final Object guild) {
        // Anything not matching the server code pattern is ignored rather than stored.
        return guild instanceof final String s
                && LinkOffer.GUILD.matcher(s).matches()
                ? s : null;
    }

    /**
     * True if {@code guild} differs from the last code pushed to this player, and records
     * it.
     */
    public boolean claim(final UUID player, final String guild) {
        // Nothing is recorded for a null player or code.
        if (player == null || guild == null) return false;
        // put returns the previous code, so a player's first code returns true and a repeat
        // returns false. The new code is always stored.
        return !guild.equals(told.put(player, guild));
    }

    /** Forgets a player who left. */
    public void forget(final UUID player) {
        // After this, the player's next claim returns true even for the same code.
        if (player != null) told.remove(player);
    }
}
