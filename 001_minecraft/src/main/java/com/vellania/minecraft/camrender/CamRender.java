package com.vellania.minecraft.camrender;

import com.vellania.minecraft.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One requested render: a picture taken from a camera spot.
 *
 * @param player the player's UUID, or {@link #SERVER}
 * @param view the view's id
 * @param dim the dimension to draw
 * @param x x of the point to look from
 * @param y y of the point to look from
 * @param z z of the point to look from
 * @param yaw direction to look in, in degrees
 * @param pitch how far to look up or down, in degrees
 */
public record CamRender(
    String player, String view, String dim, double x, double y, double z, float yaw, float pitch
) {

    /** What {@code player} is set to for a request not tied to a player. */
    public static final String SERVER = "server";

    /**
     * Lowercase hex only; a UUID written in uppercase is rejected.
     */
    private static final Pattern UUID =
        Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    private static final Pattern VIEW = Pattern.compile("^[a-z0-9_-]{1,24}$");
    private static final Pattern DIM = Pattern.compile("^[a-z0-9_.:/-]{1,64}$");

    /** Never take more than this from one reply, however many it asks for. */
    static final int MAX = 8;

    /** Horizontal coordinates beyond this are rejected. */
    static final double MAX_XZ = 30_000_000;

    /**
     * Vertical coordinates whose absolute value exceeds this are rejected.
     */
    static final double MAX_Y = 4096;

    /**
     * The request's identity: the player and the view.
     *
     * @return the key used to coalesce queued requests
     */
    public String key() {
        // Neither SERVER, a UUID nor a VIEW-matching id can contain "|", so different player/view
        // pairs never share a key.
        return player + "|" + view;
    }

    /**
     * The requested renders, out of a reply's {@code cam_render} list.
     * Every entry is checked; a reply that's half wrong loses only the wrong half.
     * {@code player} is either {@link #SERVER} or something that looks like a UUID.
     *
     * @param body the reply's body JSON
     * @return the usable requests, at most {@link #MAX}
     */
    public static List<CamRender> fromReply(String body) {
        List<CamRender> out = new ArrayList<>();
        // A cheap pre-check: a body without the key is never parsed.
        if (body == null || !body.contains("cam_render")) {
            return out;
        }
        Object parsed;
        try {
            parsed = JsonParser.parse(body);
        } catch (IllegalArgumentException e) {
            return out;
        }
        if (!(parsed instanceof Map<?, ?> m) || !(m.get("cam_render") instanceof List<?> list)) {
            return out;
        }
        for (Object o : list) {
            // The cap counts accepted entries only, so rejected ones don't use up a slot.
            if (out.size() >= MAX) {
                break;
            }
            CamRender r = of(o);
            if (r != null) {
                out.add(r);
            }
        }
        return out;
    }

    static CamRender of(Object o) {
        if (!(o instanceof Map<?, ?> e)
            || !(e.get("player") instanceof String p)
            || !(e.get("view") instanceof String v)
            || !(e.get("dim") instanceof String d)) {
            return null;
        }
        // && binds tighter than ||, so player must be SERVER or a UUID, and view and dim must both
        // match.
        if (!SERVER.equals(p) && !UUID.matcher(p).matches() || !VIEW.matcher(v).matches() || !DIM.matcher(d).matches()) {
            return null;
        }
        double[] n = new double[5];
        String[] keys = {"x", "y", "z", "yaw", "pitch"};
        for (int i = 0; i < keys.length; i++) {
            // Any Number type is taken. NaN or an infinity rejects the whole entry.
            if (!(e.get(keys[i]) instanceof Number num) || !Double.isFinite(num.doubleValue())) {
                return null;
            }
            n[i] = num.doubleValue();
        }
        if (Math.abs(n[0]) > MAX_XZ || Math.abs(n[2]) > MAX_XZ || Math.abs(n[1]) > MAX_Y) {
            return null;
        }
        // Java's % keeps the dividend's sign, so 540 is added to make it positive, and the result
        // lies in [-180, 180). E.g. 190 gives -170, and -190 gives 170.
        float yaw = (float) ((n[3] % 360 + 540) % 360 - 180);
        // Pitch is clamped to [-90, 90] rather than rejected.
        float pitch = (float) Math.max(-90, Math.min(90, n[4]));
        return new CamRender(p, v, d, n[0], n[1], n[2], yaw, pitch);
    }
}
