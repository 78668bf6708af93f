package com.vellania.minecraft.trade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shape of one side of a completed trade: the items a player placed in
 * the window, merged into totals with an upper bound on the list, for the
 * completion event's {@code data} block. Pure data and pure functions.
 */
public final class TradeSummary {

    /** The most lines or entries one side lists, the overflow line included. */
    public static final int MAX_LINES = 8;

    /** Longest cleaned name or line, in characters. */
    public static final int MAX_LINE = 40;

    private TradeSummary() {}

    /**
     * One item stack a player placed in the window. {@code name} is the
     * display name and {@code id} the item id, empty when it has none.
     */
    public record Stack(String id, String name, int count) {
        /** Convenience for callers without an id. */
        public Stack(String name, int count) { this("", name, count); }
    }

    /**
     * Material name "SPRUCE_BOAT" to "Spruce Boat": word-wise title case;
     * empty in, empty out.
     */
    public static String pretty(String material) {
        StringBuilder sb = new StringBuilder();
        // Runs of underscores or spaces split once; ROOT keeps lowercasing independent of the
        // server's locale. "_SPRUCE__BOAT" gives "Spruce Boat".
        for (String word : material.toLowerCase(Locale.ROOT).split("[_ ]+")) {
            // A leading separator or empty input yields an empty token, skipped here.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /**
     * Clips text to {@link #MAX_LINE} and strips control characters and
     * format code points, then trims it.
     */
    private static String clean(String s) {
        StringBuilder b = new StringBuilder();
        // The clip counts kept characters, so stripped ones do not use up the 40; trimming
        // afterwards may shorten the result further.
        for (int i = 0; i < s.length() && b.length() < MAX_LINE; i++) {
            char ch = s.charAt(i);
            if (ch < 0x20 || ch == 0x7F || Character.isISOControl(ch)) continue;
            if (Character.getType(ch) == Character.FORMAT) continue; // zero-width joiners and friends
            b.append(ch);
        }
        return b.toString().trim();
    }

    /** The lines a player placed, "3 Diamond" style, merged by name and capped. */
    public static List<String> lines(List<Stack> stacks) {
        Map<String, Integer> sum = new LinkedHashMap<>();
        for (Stack s : stacks) {
            // Stacks with a count of zero or less are dropped; names that clean to the same text
            // merge.
            if (s.count() > 0) sum.merge(clean(s.name()), s.count(), Integer::sum);
        }
        List<String> out = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Integer> e : sum.entrySet()) {
            // With 10 distinct names, 7 lines are listed, then "and 3 more" (10 - 8 + 1). With
            // exactly 8, all 8 are listed.
            if (i++ == MAX_LINES - 1 && sum.size() > MAX_LINES) {
                // the cap counts the overflow line itself: MAX_LINES total
                out.add("and " + (sum.size() - MAX_LINES + 1) + " more");
                break;
            }
            // Cleaned again so the count plus name also fits MAX_LINE.
            out.add(clean(e.getValue() + " " + e.getKey()));
        }
        return out;
    }

    /**
     * The structured items list: one {@code {id?, n, name}} object per
     * distinct item, merged by id (or by name when there is no id), capped
     * at {@link #MAX_LINES}. {@code id} is omitted, not empty, when the
     * stack has none.
     */
    public static List<Map<String, Object>> entries(List<Stack> stacks) {
        Map<String, int[]> sum = new LinkedHashMap<>();
        Map<String, String[]> names = new LinkedHashMap<>();
        for (Stack s : stacks) {
            if (s.count() <= 0) continue;
            // Stacks with an id merge by id whatever their names; the prefix keeps name keys apart
            // from plain ids.
            String key = s.id().isEmpty() ? "name:" + clean(s.name()) : s.id();
            sum.computeIfAbsent(key, k -> new int[1])[0] += s.count();
            // The first stack seen for a key supplies its id and name.
            names.putIfAbsent(key, new String[] {s.id(), clean(s.name())});
        }
        List<Map<String, Object>> out = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, int[]> e : sum.entrySet()) {
            if (i++ == MAX_LINES - 1 && sum.size() > MAX_LINES) {
                // The overflow entry carries only a name, no id or n, in a mutable map like the
                // other entries.
                out.add(new LinkedHashMap<>(Map.of("name", "and " + (sum.size() - MAX_LINES + 1) + " more")));
                break;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            String[] nameParts = names.get(e.getKey());
            if (!nameParts[0].isEmpty()) entry.put("id", nameParts[0]);
            entry.put("n", e.getValue()[0]);
            entry.put("name", nameParts[1]);
            out.add(entry);
        }
        return out;
    }

    /** The completion event's {@code data} block, one side per player. */
    public static Map<String, Object> eventData(String aUuid, String aName, List<Stack> aGave,
            String bUuid, String bName, List<Stack> bGave) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("a", side(aUuid, aName, aGave));
        data.put("b", side(bUuid, bName, bGave));
        return data;
    }

    private static Map<String, Object> side(String uuid, String name, List<Stack> gave) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", uuid);
        map.put("name", name);
        map.put("items", entries(gave));
        return map;
    }
}
