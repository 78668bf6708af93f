package com.vellania.minecraft.voice;

import com.vellania.minecraft.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the voice message data: the player's own position, facing and
 * range, plus the nearest other players within the shout radius plus
 * {@link #MARGIN}, each with their range or flagged off.
 *
 * Pure data and pure functions: the captured snapshot in, the message map
 * out.
 */
public final class VoiceMessage {

    private VoiceMessage() {}

    /** One player's position as captured, and whether they are off. */
    public record Seen(String uuid, double x, double y, double z, boolean off) {
        public Seen(String uuid, double x, double y, double z) {
            this(uuid, x, y, z, false);
        }
    }

    /** The most other players listed, nearest first. */
    public static final int MAX_PLAYERS = 48;

    /** Blocks past the shout radius within which other players are listed. */
    public static final int MARGIN = 8;

    /** Rounds to one decimal; NaN and infinities become 0. */
    static double round1(double v) {
        // JSON has no NaN or infinity, so these become 0.
        if (Double.isNaN(v) || Double.isInfinite(v)) return 0;
        // 12.36 becomes 12.4; halves round up, so -0.05 becomes 0.0.
        return Math.round(v * 10.0) / 10.0;
    }

    /** Wraps a facing angle into [-180, 180). */
    static double wrap(double deg) {
        // % keeps the sign of the dividend: 540 gives 180, folded to -180; -190 folds to 170; -180
        // stays.
        double r = deg % 360.0;
        if (r >= 180.0) r -= 360.0;
        else if (r < -180.0) r += 360.0;
        return r;
    }

    /**
     * Squared distance, compared with the squared reach to avoid a square root.
     */
    private static double d2(Seen a, Seen b) {
        double dx = a.x() - b.x(), dy = a.y() - b.y(), dz = a.z() - b.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /** The on data block. */
    public static Map<String, Object> on(VoiceUpdate update, String dim, Seen self,
                                          double selfYaw, List<Seen> others) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("v", 1);
        data.put("on", true);
        data.put("dim", dim);

        Map<String, Object> s = new LinkedHashMap<>();
        s.put("uuid", self.uuid());
        s.put("x", round1(self.x()));
        s.put("y", round1(self.y()));
        s.put("z", round1(self.z()));
        s.put("yaw", round1(wrap(selfYaw)));
        data.put("self", s);
        data.put("range", update.ranges().blocks(update.rangeOf(self.uuid())));

        // E.g. a shout of 32 gives a reach of 40 blocks, 1_600 squared.
        double reach = update.ranges().shout() + MARGIN;
        double reach2 = reach * reach;
        List<Seen> near = new ArrayList<>();
        for (Seen o : others) {
            // Null entries, entries without a uuid, and the player themselves are skipped.
            if (o == null || o.uuid() == null || o.uuid().equals(self.uuid())) continue;
            if (d2(self, o) <= reach2) near.add(o);
        }
        near.sort(Comparator.comparingDouble(o -> d2(self, o)));

        List<Map<String, Object>> list = new ArrayList<>();
        for (Seen o : near) {
            // The cap applies after sorting, so the nearest 48 are kept.
            if (list.size() >= MAX_PLAYERS) break;
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("uuid", o.uuid());
            p.put("x", round1(o.x()));
            p.put("y", round1(o.y()));
            p.put("z", round1(o.z()));
            // Players flagged off are never looked up, so any stored tier is ignored.
            VoiceRange vr = o.off() ? null : update.players().get(o.uuid());
            if (vr == null) {
                // Off, or no known tier: listed without a range.
                p.put("off", true);
            } else {
                p.put("range", update.ranges().blocks(vr));
            }
            list.add(p);
        }
        data.put("players", list);
        return data;
    }

    /** The off data block. */
    public static Map<String, Object> off() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("v", 1);
        data.put("on", false);
        return data;
    }

    /** Wraps one data block as a single voice message. */
    public static String body(Map<String, Object> data) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("type", "voice");
        msg.put("data", data);
        // One data block sent as a one-element messages list.
        return Json.write(Map.of("messages", List.of(msg)));
    }
}
