package com.vellania.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/** Tracks which players were recently offered the VellaNia mod, persisted to a file. */
public final class CamHints {

    public static final String CHANNEL = "vellania:cam";
    public static final String SHOOT_CHANNEL = "vellania:cam_shoot";
    public static final String LINK_CHANNEL = "vellania:link";
    public static final String HELLO_CHANNEL = "vellania:hello";
    public static final String SERVER_CHANNEL = "vellania:server";
    public static final String VOICE_CHANNEL = "vellania:voice";
    public static final String VOICE_RANGE_CHANNEL = "vellania:voice_range";
    public static final String URL = "https://vellania.com/integrations/minecraft/";
    public static final String PREFIX = "[VellaNia] ";
    public static final String TEXT = "Want screenshots of this server in VellaNia? Get the mod: ";
    public static final String LINK_TEXT = "vellania.com/integrations/minecraft";
    public static final String HOVER = "Open the VellaNia Minecraft page";
    public static final int DELAY_SECONDS = 10;

    /** Clock skew allowance to tolerate future timestamps from a drifting host clock. */
    static final long FUTURE_SLACK = 3_600_000L;

    private final Path file;
    private final long remindMillis;
    private final LongSupplier clock;
    private final Consumer<String> warn;
    /**
     * Maps a player id to when they were last offered the hint, in clock millis.
     */
    private final Map<UUID, Long> told = new ConcurrentHashMap<>();

    public CamHints(Path file, int remindDays, LongSupplier clock, Consumer<String> warn) {
        this.file = file;
        // Cast before multiplying: 30 days is 2,592,000,000 ms, past the int range. Zero or
        // negative days give 0, which makes nothing recent, so every claim succeeds and nothing is
        // kept on disk.
        this.remindMillis = (long) Math.max(0, remindDays) * 86_400_000L;
        this.clock = clock;
        this.warn = warn;
        // Loading in the constructor keeps players who were already told quiet across restarts.
        load();
    }

    /** How many of the online Java players have the mod, for /vellania status. */
    public static String statusLine(int have, int java) {
        return "VellaNia GameLink mod: " + have + " of " + java
            + " Java players online have it. The others are offered it when they join.";
    }

    /** Claim the slot for a player; true means "send them the hint now". */
    public boolean claim(UUID player) {
        long now = clock.getAsLong();
        Long last = told.get(player);
        // A player who was never seen, or whose stamp is stale, gets the stamp renewed to now.
        if (last != null && recent(last, now)) return false;
        told.put(player, now);
        return true;
    }

    /**
     * A far future timestamp does not count as recent, so a skewed clock
     * cannot silence someone forever.
     */
    private boolean recent(long at, long now) {
        // With 7 days (604,800,000 ms), a stamp 8 days old is stale. A stamp up to an hour ahead
        // of now still counts; one further ahead does not.
        return remindMillis > 0 && at <= now + FUTURE_SLACK && now - at < remindMillis;
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        long now = clock.getAsLong();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Each line reads "<uuid> <millis>", separated by a single space. Any other shape
                // is skipped.
                String[] parts = line.trim().split(" ");
                if (parts.length != 2) continue;
                try {
                    // NumberFormatException and a bad UUID are both IllegalArgumentException, so
                    // either skips just this line.
                    long at = Long.parseLong(parts[1]);
                    if (recent(at, now)) told.put(UUID.fromString(parts[0]), at);
                } catch (IllegalArgumentException ignored) {
                    // Skip a corrupt line.
                }
            }
        } catch (IOException e) {
            warn.accept("Could not read " + file + ": " + e.getMessage());
        }
    }

    /** Persist fresh entries only, so the file stays bounded and purges its own expired rows. */
    public synchronized void save() {
        long now = clock.getAsLong();
        // Prunes the map itself, not only the lines written.
        told.values().removeIf(at -> !recent(at, now));
        List<String> lines = new ArrayList<>();
        told.forEach((id, at) -> lines.add(id + " " + at));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // Writing a sibling temp file and moving it over leaves the live file as either the
            // old one or the complete new one.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Plain replace where the file system cannot move atomically.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            warn.accept("Could not write " + file + ": " + e.getMessage());
        }
    }
}
