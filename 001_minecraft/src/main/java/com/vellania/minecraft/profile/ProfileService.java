/*
 * Builds the answer to a profile query for one UUID. It first refuses bad or hidden ids. It then
 * asks the store for its kept view, including heat cells only when the caller asks and heatAllowed
 * agrees. Next it reads the player's statistics and advancements JSON files and merges a few
 * numbers from them into a copy of the view. The result is null only when none of the three
 * sources knows the player.
 */
package com.vellania.minecraft.profile;

import com.vellania.minecraft.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Answers a profile query: what the profile store kept (sessions, heat map) plus what the
 * game's own statistics and advancements files say about the player.
 */
public final class ProfileService {

    /** Heat cells sent in one answer, most-dwelt first; keeps the answer well under its size cap. */
    static final int HEAT_CELLS = 10_000;

    private final ProfileStore store;
    private final Path statsDir;
    private final Path advancementsDir;
    private final BooleanSupplier heatAllowed;
    private final LongSupplier clock;
    /**
     * True for a UUID whose profile must not be answered; it is tested before any file is read.
     */
    private final Predicate<String> hidden;

    public ProfileService(ProfileStore store, Path statsDir, Path advancementsDir,
                          BooleanSupplier heatAllowed, LongSupplier clock, Predicate<String> hidden) {
        this.store = store;
        this.statsDir = statsDir;
        this.advancementsDir = advancementsDir;
        this.heatAllowed = heatAllowed;
        this.clock = clock;
        this.hidden = hidden;
    }

    /** Null for a bad id, a hidden player or one nobody knows. */
    public Map<String, Object> profile(Object uuid, boolean heat) {
        // An id that is not a String, is malformed or is hidden returns null before the store or
        // the disk is touched.
        if (!(uuid instanceof String id) || !ProfileStore.validUuid(id) || hidden.test(id)) return null;
        Map<String, Object> view = store.view(id, heat && heatAllowed.getAsBoolean(), HEAT_CELLS,
                clock.getAsLong());
        Map<String, Object> stats = read(statsDir, id);
        Map<String, Object> adv = read(advancementsDir, id);
        if (view == null && stats == null && adv == null) return null;
        // The view is copied so the keys added below do not land in the map the store returned.
        Map<String, Object> out = view == null ? new LinkedHashMap<>() : new LinkedHashMap<>(view);
        // Counters come from the minecraft:custom section of the stats object. A missing counter
        // reads as 0, and a file without that section adds none of these keys. Example: 72,000
        // ticks of play time give 3,600 play_seconds, and the integer division drops any partial
        // second.
        if (stats != null && stats.get("stats") instanceof Map<?, ?> all
                && all.get("minecraft:custom") instanceof Map<?, ?> custom) {
            // Play time is counted in ticks, 20 a second.
            out.put("play_seconds", number(custom, "minecraft:play_time") / 20);
            out.put("mob_kills", number(custom, "minecraft:mob_kills"));
            out.put("player_kills", number(custom, "minecraft:player_kills"));
            out.put("deaths", number(custom, "minecraft:deaths"));
        }
        if (adv != null) {
            int done = 0;
            for (Map.Entry<String, Object> e : adv.entrySet()) {
                // Recipe unlocks are stored as advancements too, but nobody counts them.
                if (e.getKey().contains(":recipes/")) continue;
                // Counts only members whose value is an object with done exactly true; non-object
                // members and a done of false or missing are skipped.
                if (e.getValue() instanceof Map<?, ?> a && Boolean.TRUE.equals(a.get("done"))) done++;
            }
            out.put("advancements", done);
        }
        return out;
    }

    private static long number(Map<?, ?> m, String key) {
        // Any JSON number is accepted, and longValue truncates a Double.
        return m.get(key) instanceof Number n ? n.longValue() : 0;
    }

    /** The game's {@code <uuid>.json} in dir, or null when there is none or it will not read. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(Path dir, String uuid) {
        // A null directory reads as no file for that source.
        if (dir == null) return null;
        Path f = dir.resolve(uuid + ".json");
        try {
            // The unchecked cast holds because JsonParser builds every object as a map with String
            // keys.
            return Files.isRegularFile(f)
                    && JsonParser.parse(Files.readString(f, StandardCharsets.UTF_8)) instanceof Map<?, ?> m
                    ? (Map<String, Object>) m : null;
        } catch (Exception e) {
            return null;
        }
    }
}
