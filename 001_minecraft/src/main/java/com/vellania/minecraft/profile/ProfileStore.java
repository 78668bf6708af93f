package com.vellania.minecraft.profile;

import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.PlayerInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Each player's own activity, kept as one JSON file per player in the
 * given directory, and answered from when a player is looked up.
 *
 * Position is coarsened to 16-block cells at write time: it is what
 * the heat view shows, and fine positions are never stored.
 *
 * Everything is bounded: at most {@link #MAX_CELLS} cells and
 * {@link #MAX_SESSIONS} sessions per player, a size limit on each file
 * read, and at most {@link #MAX_LOADED} profiles held in memory. The caps
 * only hold **one** player's file inside a known size.
 */
public final class ProfileStore {

    /**
     * Lower-case hex and hyphens only, so a file name built from an accepted id is a plain name
     * inside dir and never reaches a parent or another directory.
     */
    private static final Pattern UUID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /** Cell edge in blocks. */
    public static final int CELL = 16;

    /**
     * Compared with cellCount, the total over all dimensions of one player; going past it drops
     * that player's least-observed tenth.
     */
    static final int MAX_CELLS = 20_000;
    static final int MAX_SESSIONS = 50;

    /** No sample may exceed this: a stalled server must not credit hours. */
    static final long MAX_STEP_MS = 30_000L;

    /** A stay shorter than this is not recorded as a session. */
    static final long MIN_SESSION_MS = 10_000L;

    /**
     * Only decides when a sample is due. The credit is the measured gap since the last sample, so
     * a late sample still credits real time, up to MAX_STEP_MS.
     */
    static final long SAMPLE_EVERY_MS = 10_000L;

    /** How often dirty profiles are written back; close() writes them once more. */
    static final long FLUSH_EVERY_MS = 120_000L;

    /** Bounds memory when the population is large. */
    static final int MAX_LOADED = 200;

    /**
     * One player's profile while it is held in memory. It is written
     * back to its file when dirty, on flush and on eviction.
     */
    static final class Profile {
        String name = "";
        /**
         * 0 means not yet set. sample() fills it on the player's first sample after load or
         * creation.
         */
        long first;          // time of the first sample
        long seconds;        // everything observed, all time
        /** dimension → cell key → seconds present there. */
        final Map<String, Map<Long, Integer>> cells = new LinkedHashMap<>();
        /** [start ms, end ms], oldest first. */
        final List<long[]> sessions = new ArrayList<>();
        boolean dirty;
        /**
         * Total cells over all dimensions, kept in step by addCell, prune and read.
         */
        int cellCount;
    }

    private final Path dir;
    private final LongSupplier clock;

    /** Checked on every sample and view, so a hide takes effect at once. */
    private final Predicate<String> hidden;

    /** Least-recently-touched first, so eviction never thrashes an actively watched profile. */
    private final Map<String, Profile> loaded = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Players seen in the latest sample. evict() never releases their profiles.
     */
    private final Map<String, Active> active = new HashMap<>();
    private long lastSampleAt;
    private long lastFlushAt;

    /**
     * sessionStart stays fixed from the first sample; lastSample moves on each sample and becomes
     * the session's end.
     */
    private record Active(long sessionStart, long lastSample) {}

    public ProfileStore(Path dir, LongSupplier clock) {
        this(dir, clock, uuid -> false);
    }

    public ProfileStore(Path dir, LongSupplier clock, Predicate<String> hidden) {
        this.hidden = hidden;
        this.dir = dir;
        this.clock = clock;
    }

    public static boolean validUuid(String s) {
        return s != null && UUID.matcher(s).matches();
    }

    /**
     * Cell key. 24 bits per axis: the signed value is recovered by
     * sign-extending the low 24 bits, which is exactly what
     * {@link #unpackX}/{@link #unpackZ} do. Without it a negative
     * coordinate would decode as a huge positive one.
     */
    static long pack(int cx, int cz) {
        // Cell coordinates round-trip only within -8,388,608..8,388,607, and wrap outside it.
        // Example: pack(-1, 2) stores 0xFFFFFF in the high half and 2 in the low half.
        return ((long) (cx & 0xFFFFFF) << 24) | (cz & 0xFFFFFF);
    }

    static int unpackX(long k) {
        // The 24 bits are moved to the top of an int and shifted back with >>, which copies bit 23
        // into the sign: 0xFFFFFF comes back as -1.
        return (int) (((k >> 24) & 0xFFFFFFL) << 8) >> 8;
    }

    static int unpackZ(long k) {
        return (int) ((k & 0xFFFFFFL) << 8) >> 8;
    }

    /** Time to take the next sample. */
    public synchronized boolean due(long now) {
        return now - lastSampleAt >= SAMPLE_EVERY_MS;
    }

    /** Credit everyone online by the measured interval since their last sample. */
    public synchronized void sample(List<PlayerInfo> online, long now) {
        // Set before the loop, so due() counts from this sample even when no one is online.
        lastSampleAt = now;
        Set<String> present = new HashSet<>();
        for (PlayerInfo p : online) {
            if (!validUuid(p.uuid()) || hidden.test(p.uuid())) continue;
            present.add(p.uuid());
            Profile pr = profile(p.uuid(), true);
            if (pr == null) continue;
            // Only the first sample sets this; later samples leave it.
            if (pr.first == 0L) pr.first = now;
            pr.name = clean(p.name());

            Active a = active.get(p.uuid());
            long step = 0L;
            if (a == null) {
                a = new Active(now, now);
            } else {
                // A player's first sample credits 0. After that, a 10 s gap credits 10 s, a stall
                // of 5 minutes credits only 30 s, and a clock that ran backwards credits 0.
                step = Math.min(Math.max(0L, now - a.lastSample), MAX_STEP_MS);
            }
            active.put(p.uuid(), new Active(a.sessionStart, now));

            // Credit whole seconds, rounded once per sample.
            long secs = Math.round(step / 1000.0);
            // 10,400 ms credits 10 s, and a gap under 500 ms credits nothing and adds no cell.
            if (secs > 0) {
                pr.seconds += secs;
                // Math.floor rather than integer division, so x = -1 falls in cell -1, not cell 0.
                // A missing or blank dimension counts as overworld.
                addCell(pr,
                        p.dim() == null || p.dim().isBlank() ? "overworld" : p.dim(),
                        (int) Math.floor(p.x() / CELL),
                        (int) Math.floor(p.z() / CELL),
                        (int) secs);
            }
            // Marked dirty even without a credit, since the name or first time may have changed.
            pr.dirty = true;
        }

        Iterator<Map.Entry<String, Active>> it = active.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Active> e = it.next();
            // A player who became hidden while online is dropped without a session being recorded.
            if (!present.contains(e.getKey())) {
                if (hidden.test(e.getKey())) { it.remove(); continue; }
                endSession(e.getKey(), e.getValue());
                it.remove();
            }
        }
        flushIfDue(now);
    }

    private void endSession(String uuid, Active a) {
        Profile pr = profile(uuid, true);
        if (pr == null) return;
        // Too short a stay is not recorded; only the newest sessions are kept.
        if (a.lastSample - a.sessionStart >= MIN_SESSION_MS) {
            // The recorded end is the last sample, not the moment of leaving, so a stay needs two
            // samples at least 10 s apart to count.
            pr.sessions.add(new long[] { a.sessionStart, a.lastSample });
            while (pr.sessions.size() > MAX_SESSIONS) pr.sessions.remove(0);
        }
        pr.dirty = true;
    }

    private static String clean(String s) {
        StringBuilder b = new StringBuilder();
        // Keeps at most 32 characters and drops control characters below 0x20 and DEL; everything
        // else is kept.
        for (int i = 0; i < s.length() && b.length() < 32; i++) {
            char c = s.charAt(i);
            if (c >= 0x20 && c != 0x7f) b.append(c);
        }
        return b.toString();
    }

    private void addCell(Profile pr, String dim, int cx, int cz, int seconds) {
        // Dimension names are cut to 48 characters, so names sharing their first 48 characters
        // share one map.
        Map<Long, Integer> m = pr.cells.computeIfAbsent(dim.length() > 48
                ? dim.substring(0, 48) : dim, k -> new HashMap<>());
        // merge returns the new sum. It equals the credit only when the key was absent, and only
        // then does the count grow.
        if (m.merge(pack(cx, cz), seconds, Integer::sum) == seconds) pr.cellCount++;
        if (pr.cellCount > MAX_CELLS) prune(pr);
    }

    /**
     * Drop this player's least-observed tenth — a local cap on one
     * file, not a pruning policy.
     */
    private void prune(Profile pr) {
        List<Cell> all = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Integer>> d : pr.cells.entrySet()) {
            for (Map.Entry<Long, Integer> c : d.getValue().entrySet()) {
                all.add(new Cell(d.getKey(), c.getKey(), c.getValue()));
            }
        }
        all.sort((a, b) -> Integer.compare(a.seconds(), b.seconds()));
        // With 20,001 cells the cut is 2,000, leaving 18,001. max(1, …) removes at least one cell
        // even from a tiny list.
        int cut = Math.max(1, all.size() / 10);
        for (Cell c : all.subList(0, cut)) pr.cells.get(c.dim()).remove(c.key());
        pr.cells.values().removeIf(Map::isEmpty);
        pr.cellCount = all.size() - cut;
    }

    /** Remove this store's data for one player. */
    public synchronized void forget(String uuid) {
        // Memory is cleared for any string. Only a valid id is turned into paths to delete.
        loaded.remove(uuid);
        active.remove(uuid);
        if (!validUuid(uuid)) return;
        try {
            Files.deleteIfExists(file(uuid));
            Files.deleteIfExists(dir.resolve(uuid + ".json.tmp"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What a player query returns. */
    public synchronized Map<String, Object> view(String uuid, boolean withHeat,
                                                 int maxCells, long now) {
        // Checked before loading, so a hidden player's file is not even read, and only a valid id
        // is turned into a path.
        if (!validUuid(uuid) || hidden.test(uuid)) return null;
        // create = false, so an unknown player yields null rather than an empty profile. A stored
        // one is loaded into the cache as a side effect.
        Profile pr = profile(uuid, false);
        if (pr == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", pr.name);
        out.put("first_tracked", pr.first);
        out.put("tracked_seconds", pr.seconds);
        Active a = active.get(uuid);
        out.put("online", a != null);
        List<List<Long>> sessions = new ArrayList<>();
        // Only closed sessions are listed. An open one appears only as session_start.
        for (long[] s : pr.sessions) sessions.add(List.of(s[0], s[1]));
        if (a != null) out.put("session_start", a.sessionStart); // open, so no end yet
        out.put("sessions", sessions);
        if (withHeat) out.put("heat", heat(pr, maxCells));
        return out;
    }

    private Map<String, Object> heat(Profile pr, int maxCells) {
        List<Row> rows = new ArrayList<>();
        for (Map.Entry<String, Map<Long, Integer>> d : pr.cells.entrySet()) {
            for (Map.Entry<Long, Integer> c : d.getValue().entrySet()) {
                rows.add(new Row(d.getKey(), unpackX(c.getKey()), unpackZ(c.getKey()), c.getValue()));
            }
        }
        rows.sort((x, y) -> Integer.compare(y.seconds(), x.seconds())); // most-dwelt first
        Map<String, List<List<Integer>>> dims = new LinkedHashMap<>();
        // maxCells limits the rows returned, while cells_total still counts every cell.
        for (Row r : rows.subList(0, Math.min(maxCells, rows.size()))) {
            dims.computeIfAbsent(r.dim(), k -> new ArrayList<>())
                .add(List.of(r.cx(), r.cz(), r.seconds()));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("cell", CELL);
        out.put("dims", dims);
        out.put("cells_total", rows.size());
        return out;
    }

    // ---- persistence ----

    private Path file(String uuid) { return dir.resolve(uuid + ".json"); }

    private Profile profile(String uuid, boolean create) {
        Profile pr = loaded.get(uuid); // LinkedHashMap access order = LRU
        if (pr != null) return pr;
        pr = read(uuid);
        if (pr == null) {
            if (!create) return null;
            pr = new Profile();
        }
        loaded.put(uuid, pr);
        evict();
        return pr;
    }

    /** Write back and release the least recently used profiles of players not online. */
    private void evict() {
        // Active profiles are skipped, so with more than MAX_LOADED players online the map stays
        // above the cap.
        if (loaded.size() <= MAX_LOADED) return;
        Iterator<Map.Entry<String, Profile>> it = loaded.entrySet().iterator();
        while (it.hasNext() && loaded.size() > MAX_LOADED) {
            Map.Entry<String, Profile> e = it.next(); // coldest first
            if (active.containsKey(e.getKey())) continue; // never out from under the sampler
            if (e.getValue().dirty) write(e.getKey(), e.getValue());
            it.remove();
        }
    }

    private Profile read(String uuid) {
        Path f = file(uuid);
        try {
            // The size is checked before reading, so an oversized file is never parsed.
            if (!Files.isRegularFile(f) || Files.size(f) > 900_000L) return null;
            Object parsed = JsonParser.parse(Files.readString(f, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map<?, ?> m)) return null;
            Profile pr = new Profile();
            pr.name = m.get("name") instanceof String s ? clean(s) : "";
            pr.first = m.get("first") instanceof Number n ? n.longValue() : 0L;
            pr.seconds = m.get("seconds") instanceof Number n ? n.longValue() : 0L;
            if (m.get("sessions") instanceof List<?> ss) {
                for (Object o : ss) {
                    // Malformed entries are skipped one by one, and the rest of the file is still
                    // used.
                    if (o instanceof List<?> l && l.size() == 2
                            && l.get(0) instanceof Number a && l.get(1) instanceof Number b) {
                        pr.sessions.add(new long[] { a.longValue(), b.longValue() });
                    }
                }
            }
            if (m.get("cells") instanceof Map<?, ?> dims) {
                for (Map.Entry<?, ?> d : dims.entrySet()) {
                    if (!(d.getKey() instanceof String dim) || !(d.getValue() instanceof List<?> list)) continue;
                    Map<Long, Integer> cm = new HashMap<>();
                    for (Object o : list) {
                        if (o instanceof List<?> t && t.size() == 3
                                && t.get(0) instanceof Number x && t.get(1) instanceof Number z
                                && t.get(2) instanceof Number s && cm.size() < MAX_CELLS) {
                            // Negative seconds become 0. Each dimension reads at most MAX_CELLS
                            // entries.
                            cm.put(pack(x.intValue(), z.intValue()), Math.max(0, s.intValue()));
                        }
                    }
                    pr.cells.put(dim, cm);
                    pr.cellCount += cm.size();
                }
            }
            return pr;
        } catch (IOException | RuntimeException e) {
            // Unreadable or wrong shape: treated as unknown, never a crash.
            return null;
        }
    }

    private void write(String uuid, Profile pr) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("v", 1);
        m.put("name", pr.name);
        m.put("first", pr.first);
        m.put("seconds", pr.seconds);
        List<List<Long>> ss = new ArrayList<>();
        for (long[] s : pr.sessions) ss.add(List.of(s[0], s[1]));
        m.put("sessions", ss);
        Map<String, Object> cells = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, Integer>> d : pr.cells.entrySet()) {
            List<List<Integer>> list = new ArrayList<>();
            for (Map.Entry<Long, Integer> c : d.getValue().entrySet()) {
                list.add(List.of(unpackX(c.getKey()), unpackZ(c.getKey()), c.getValue()));
            }
            cells.put(d.getKey(), list);
        }
        m.put("cells", cells);
        try {
            Files.createDirectories(dir);
            Path tmp = dir.resolve(uuid + ".json.tmp");
            // Same .tmp name that forget() deletes. If writing it fails, the previous file is
            // untouched.
            Files.writeString(tmp, Json.write(m), StandardCharsets.UTF_8);
            Files.move(tmp, file(uuid), StandardCopyOption.REPLACE_EXISTING);
            pr.dirty = false;
        } catch (IOException ignored) {
            // The profile stays dirty and is tried again on the next flush.
        }
    }

    private void flushIfDue(long now) {
        if (now - lastFlushAt >= FLUSH_EVERY_MS) flush(now);
    }

    public synchronized void flush(long now) {
        // Set before writing, so a failing disk does not cause a flush on every sample. Profiles
        // that fail stay dirty.
        lastFlushAt = now;
        for (Map.Entry<String, Profile> e : loaded.entrySet()) {
            if (e.getValue().dirty) write(e.getKey(), e.getValue());
        }
    }

    /** Close the open sessions and write everything back. */
    public synchronized void close() {
        // Must come before flush(): endSession marks the profile dirty, and the flush is what
        // writes it.
        for (Map.Entry<String, Active> e : active.entrySet()) endSession(e.getKey(), e.getValue());
        active.clear();
        flush(clock.getAsLong());
    }

}
