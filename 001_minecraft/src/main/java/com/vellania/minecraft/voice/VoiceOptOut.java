package com.vellania.minecraft.voice;

import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.profile.ProfileStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Which players have switched proximity voice off, persisted to a small file so the
 * decision survives a server restart.
 *
 * <p>It holds opt-OUTs only, so the default is still on. A corrupt file is set aside
 * rather than deleted, and the host is told its opt-outs were lost in plain language.
 */
public final class VoiceOptOut {

    private final Path file;
    /**
     * The size is checked before reading, so an oversized file is set aside without ever being
     * loaded into memory.
     */
    static final long MAX_FILE_BYTES = 2_000_000;

    /** Everyone who has turned voice off. Ordered, so the file is stable. */
    private final Set<String> off = new TreeSet<>();

    private final Consumer<String> warn;
    /** A failed save is reported once, not every save after. */
    private boolean saveWarned;

    public VoiceOptOut(Path file) {
        this(file, m -> {});
    }

    public VoiceOptOut(Path file, Consumer<String> warn) {
        this.file = file;
        this.warn = warn == null ? m -> {} : warn;
        // The file is read only here, so edits made to it on disk while running are not picked up.
        load();
    }

    /** {@code true} if this player switched voice off on this host. */
    public synchronized boolean isOff(String uuid) {
        return uuid != null && off.contains(uuid);
    }

    /** Record it, and persist. Returns {@code true} if the state actually changed. */
    public synchronized boolean set(String uuid, boolean optedOut) {
        // An invalid id is never stored, and it returns false just like "no change", so callers
        // cannot tell the two apart.
        if (!ProfileStore.validUuid(uuid)) return false;
        boolean changed = optedOut ? off.add(uuid) : off.remove(uuid);
        // Saving happens only on a real change, so repeating the same choice does not rewrite the
        // file.
        if (changed) save();
        return changed;
    }

    private void load() {
        // A missing file is the normal first run: nothing is warned and everyone starts with voice
        // on.
        if (file == null || !Files.isRegularFile(file)) return;
        // A file which will not parse is set aside.
        String why;
        try {
            if (Files.size(file) > MAX_FILE_BYTES) {
                why = "it is too big";
            } else {
                Object o = JsonParser.parse(Files.readString(file, StandardCharsets.UTF_8));
                if (o instanceof Map<?, ?> m && m.get("off") instanceof List<?> l) {
                    for (Object x : l) {
                        // Bad entries inside an otherwise valid list are dropped silently. The "v"
                        // field is not checked when loading.
                        if (x instanceof String s && ProfileStore.validUuid(s)) off.add(s);
                    }
                    // Returning here skips setting the file aside.
                    return;
                }
                why = "it is not a list of players";
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so any unchecked failure from the parser ends in the
            // move-aside instead of escaping the constructor.
            why = "it could not be read (" + e.getClass().getSimpleName() + ")";
        }
        Path bad = file.resolveSibling(file.getFileName() + ".bad");
        try {
            // An older .bad file is overwritten, so only the latest damaged copy is kept.
            Files.move(file, bad, StandardCopyOption.REPLACE_EXISTING);
            warn.accept("Proximity voice opt-outs: " + file.getFileName() + " was moved to " + bad.getFileName()
                + " because " + why
                + ". Players who had turned voice off must type /gvvoice off again (the old list is in that file).");
        } catch (IOException e) {
            // The damaged file stays in place, and the next successful save replaces it.
            warn.accept("Proximity voice opt-outs: " + file + " is damaged (" + why
                + ") and could not be moved aside: " + e.getMessage());
        }
    }

    private void save() {
        if (file == null) return;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("v", 1);
        out.put("off", new ArrayList<>(off));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // The new content is written in full before it replaces the file, so a failed write
            // leaves the previous list whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(out), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            // This is reset, so a failure after a recovery is reported again.
            saveWarned = false;
        } catch (IOException e) {
            // The change still holds for this run.
            if (!saveWarned) {
                saveWarned = true;
                warn.accept("Could not save proximity voice opt-outs to " + file + ": " + e.getMessage()
                    + ". They last until the server restarts.");
            }
        }
    }
}
