package com.vellania.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One connection offer: a player, a nonce and a guild, read from a VellaNia reply. This plugin never
 * mints a nonce and never chooses a guild.
 *
 * {@link #payload} is the text handed on for the player's client. It carries no token.
 */
public record LinkOffer(String player, String nonce, String guild) {

    /** Minecraft UUID, canonical lower-case form. */
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    // Exactly 43 base64url characters, unpadded.
    public static final Pattern NONCE = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    // Short slugs of letters, digits and dashes.
    public static final Pattern GUILD = Pattern.compile("^[0-9A-Za-z-]{1,64}$");
    /** At most this many offers are kept from one reply. */
    static final int MAX = 32;
    /** Upper bound on the length of {@link #payload}'s output. */
    public static final int MAX_PAYLOAD = 512;

    /**
     * Reads {@code link_offers} out of a reply, keeping only the well-formed ones.
     * A malformed entry is dropped rather than rejecting the batch: otherwise one bad offer would
     * hide every valid one behind it.
     */
    public static List<LinkOffer> fromReply(String body) {
        List<LinkOffer> out = new ArrayList<>();
        // A cheap substring test skips parsing replies that cannot contain offers.
        if (body == null || !body.contains("link_offers")) return out;
        Object root;
        try {
            root = JsonParser.parse(body);
        } catch (IllegalArgumentException e) {
            return out;
        }
        if (!(root instanceof Map<?, ?> m) || !(m.get("link_offers") instanceof List<?> list)) {
            return out;
        }
        for (Object o : list) {
            // MAX counts kept offers, so malformed entries do not use up a slot.
            if (out.size() >= MAX) break;
            if (!(o instanceof Map<?, ?> e)) continue;
            if (!(e.get("player") instanceof String p) || !(e.get("nonce") instanceof String n)
                    || !(e.get("guild") instanceof String g)) continue;
            // The UUID pattern is lower-case only, so an upper-case UUID is dropped as well. 43
            // unpadded base64url characters encode 32 bytes.
            if (!UUID.matcher(p).matches() || !NONCE.matcher(n).matches()
                    || !GUILD.matcher(g).matches()) continue;
            out.add(new LinkOffer(p, n, g));
        }
        return out;
    }

    /**
     * The payload text. {@code server} is the display name of the Minecraft server.
     *
     * Capped at {@link #MAX_PAYLOAD}: the name is cut to 64 characters and then halved until the
     * payload fits, rather than dropping the whole offer over a long name.
     */
    public String payload(String serverName) {
        // Insertion order fixes the key order in the output: v, guild, nonce, server.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("guild", guild);
        m.put("nonce", nonce);
        // The name is stripped first, then cut to 64 characters.
        String name = serverName == null ? "" : serverName.strip();
        if (name.length() > 64) name = name.substring(0, 64);
        while (true) {
            m.put("server", name);
            String out = Json.write(m);
            // An empty name returns whatever the length, so the loop always ends. For example, a
            // 64-character name whose escaped output overflows is tried at 32, then 16, 8, 4, 2, 1
            // and 0 characters.
            if (out.length() <= MAX_PAYLOAD || name.isEmpty()) return out;
            // Halving converges in a handful of steps for any plausible name length.
            name = name.substring(0, name.length() / 2);
        }
    }
}
