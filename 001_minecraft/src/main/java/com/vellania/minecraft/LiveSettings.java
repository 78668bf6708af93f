package com.vellania.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The settings a VellaNia manager may change from the panel.
 *
 * A changed value is stored in the plugin's own settings file, and that file
 * is never written back into the config file. The config file's values bound
 * what a change may do, depending on each setting's limit. Every saved change
 * is logged with the name of who made it.
 */
public final class LiveSettings {

    /** One setting, everything VellaNia may need to show it and check a change. */
    public record Spec(String key, String label, String help, String type,
            int min, int max, String limit) {
    }

    /**
     * Every setting the panel may change, in the order shown in the panel.
     *
     * limit: "off" means it may be turned off here but not on beyond the config
     * file; "on" means it may be turned on but not off; "max" means a whole
     * number may be lowered but not raised above the config file's value; "any"
     * means it may be turned on or off.
     */
    public static final List<Spec> SPECS = List.of(
            new Spec("trade.enabled", "Player trading",
                    "Players can trade with /trade. Turning it off cancels trades in progress.",
                    "bool", 0, 0, "off"),
            new Spec("trade.require-nearby", "Traders must be near each other",
                    "Both players in the same world and within the distance below.",
                    "bool", 0, 0, "on"),
            new Spec("trade.max-distance", "Trading distance (blocks)",
                    "How close traders must be, when the setting above is on.",
                    "int", 2, 500, "max"),
            new Spec("trade.report-to-vellania", "Show finished trades in VellaNia",
                    "Who traded what appears on the Trades tab for members who may see it.",
                    "bool", 0, 0, "off"),
            new Spec("profiles.heatmap", "Allow heat maps",
                    "Where a player spends time may be shown to members who hold that permission."
                            + " Off: never sent.",
                    "bool", 0, 0, "off"),
            new Spec("privacy.default-hidden", "Hide players until they opt in",
                    "On: nobody is shown on the map or in profiles until they type /gvprivacy show."
                            + " Players' own choices always win.",
                    "bool", 0, 0, "on"),
            new Spec("voice.enabled", "Proximity voice",
                    "Players with the VellaNia GameLink mod in the same VellaNia voice channel"
                            + " hear each other by distance in the game. Each player can turn"
                            + " it off with /gvvoice off.",
                    "bool", 0, 0, "any"));

    private final Path file;
    private final Map<String, Object> defaults;   // the config file's values
    private final Map<String, Object> overrides = new HashMap<>();
    /**
     * An immutable snapshot replaced whole on each change, so readers need no lock.
     */
    private volatile Map<String, Object> effective;
    /** One writer at a time. */
    private final Object writing = new Object();
    private final Consumer<String> log;
    /** Heard after a change lands. */
    private volatile BiConsumer<String, Object> onChange = (k, v) -> { };
    /** True when the setting file could not be written. */
    private volatile boolean saveFailed;
    /**
     * Prefix of the keys that record, next to an overridden "any"-limit key, the
     * config file's value the change was made over.
     */
    static final String BASE = "_base.";

    public LiveSettings(Path file, Map<String, Object> defaults, Consumer<String> log) {
        this.file = file;
        // Copied, so later changes to the caller's map do not move the limits.
        this.defaults = new HashMap<>(defaults);
        this.log = log;
        // Overrides must be loaded before the first snapshot is built.
        load();
        this.effective = merged();
    }

    /** Register the listener for changes made from VellaNia, replacing any earlier one; null clears it. */
    public void onChange(BiConsumer<String, Object> listener) {
        this.onChange = listener == null ? (k, v) -> { } : listener;
    }

    /** The setting with this key, or null. */
    private static Spec spec(String key) {
        for (Spec s : SPECS) if (s.key().equals(key)) return s;
        return null;
    }

    /** Read a true/false setting by the key the file uses; unknown is off. */
    public boolean bool(String key) {
        // A missing key or a non-Boolean value reads as false.
        return Boolean.TRUE.equals(effective.get(key));
    }

    /** Read a whole-number setting by the key the file uses; unknown is zero. */
    public int integer(String key) {
        return effective.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** True when the last change could not be written to the setting file. */
    public boolean saveFailed() {
        return saveFailed;
    }

    /** The config file's values with the manager's changes over the top. */
    private Map<String, Object> merged() {
        Map<String, Object> m = new HashMap<>(defaults);
        m.putAll(overrides);      // a change made in VellaNia wins over the file
        // Map.copyOf rejects null values, so every default must be non-null.
        return Map.copyOf(m);
    }

    /**
     * Why a change is beyond what this config file allows, or null when it may
     * stand.
     */
    private String beyondConfig(Spec s, Object v) {
        Object d = defaults.get(s.key());
        switch (s.limit()) {
            case "off" -> {
                // With the config at false, true is rejected and false accepted. With the config
                // at true, both are accepted.
                if (Boolean.TRUE.equals(v) && !Boolean.TRUE.equals(d)) {
                    return s.label() + " is off in the server's config file. Managers can only turn"
                            + " it off here, not on.";
                }
            }
            case "on" -> {
                // With the config at true, false is rejected. With the config at false, the panel
                // may switch either way.
                if (Boolean.FALSE.equals(v) && Boolean.TRUE.equals(d)) {
                    return s.label() + " is on in the server's config file. Managers can only turn"
                            + " it on here, not off.";
                }
            }
            case "any" -> {
                // Either value may stand.
            }
            // Also reached by any limit string not listed above. Example: config 100, a change to
            // 150 is rejected, 50 stands.
            default -> {                               // "max": a whole number
                if (v instanceof Number n && d instanceof Number dn && n.intValue() > dn.intValue()) {
                    return s.label() + " can be lowered here, but not above the config file's "
                            + dn.intValue() + ".";
                }
            }
        }
        return null;
    }

    /**
     * Change one value. Returns null on success, or the reason it was rejected,
     * for VellaNia to show. A null value removes the change, so the config file's
     * value applies again.
     */
    public String set(String key, Object value) {
        return set(key, value, "");
    }

    /** Change one value, attributing the change in the log to the person who asked for it. */
    public String set(String key, Object value, String actor) {
        Spec s = key == null ? null : spec(key);
        if (s == null) return "That setting cannot be changed from VellaNia.";
        Object clean = null;
        if (value != null) {
            if (s.type().equals("bool")) {
                if (!(value instanceof Boolean)) return s.label() + " is on or off.";
                clean = value;
            } else {
                // 12 and 12.0 pass; 12.5 is rejected.
                if (!(value instanceof Number n) || n.doubleValue() != Math.rint(n.doubleValue())) {
                    return s.label() + " needs a whole number.";
                }
                int i = n.intValue();
                if (i < s.min() || i > s.max()) {
                    return s.label() + " must be between " + s.min() + " and " + s.max() + ".";
                }
                clean = i;
            }
            String over = beyondConfig(s, clean);
            if (over != null) return over;
        }
        Object now;
        Map<String, Object> toWrite;
        // Held from the change through its save and its listener, so concurrent changes are
        // written and heard in the order they were made.
        synchronized (writing) {
            // overrides is only touched under this lock; view() takes the same lock.
            synchronized (this) {
                if (clean == null) overrides.remove(key);
                else overrides.put(key, clean);
                this.effective = merged();
                now = effective.get(key);
                // A snapshot taken with the change, so what is written matches what runs.
                toWrite = withBases(overrides);
            }
            // The actor is passed through ModsService.clean with 64 before logging; an empty or null
            // actor is logged as someone in VellaNia.
            log.accept("Settings: " + ModsService.clean(actor == null || actor.isEmpty()
                    ? "someone in VellaNia" : actor, 64) + " set " + key + " to " + (clean == null
                    ? "the config file's value" : clean) + ".");
            save(toWrite);
            // Called after the save attempt and outside this object's lock, on the caller's thread,
            // with the effective value, not the raw input. A failed save does not prevent it.
            onChange.accept(key, now);
        }
        return null;
    }

    /** The overrides plus, for each overridden 'any'-limit key, the config's value it was made over. */
    private Map<String, Object> withBases(Map<String, Object> o) {
        Map<String, Object> out = new LinkedHashMap<>(o);
        for (Spec s : SPECS) {
            // Example: config voice.enabled true, panel sets false. The file then holds
            // voice.enabled false and _base.voice.enabled true.
            if (s.limit().equals("any") && o.containsKey(s.key()) && defaults.get(s.key()) != null) {
                out.put(BASE + s.key(), defaults.get(s.key()));
            }
        }
        return out;
    }

    /** What the panel shows for each setting, limits included. */
    public synchronized List<Map<String, Object>> view() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Spec s : SPECS) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("key", s.key());
            o.put("label", s.label());
            o.put("help", s.help());
            o.put("type", s.type());
            if (s.type().equals("int")) {
                o.put("min", s.min());
                // An int setting must have a numeric default here. Example: spec max 500, config
                // 64: the panel offers at most 64.
                o.put("max", Math.min(s.max(), ((Number) defaults.get(s.key())).intValue()));
            }
            o.put("value", effective.get(s.key()));
            o.put("default", defaults.get(s.key()));          // the config file's value
            o.put("changed", overrides.containsKey(s.key()));
            o.put("limit", switch (s.limit()) {
                case "off" -> "Can only be turned off here (the config file sets the most it may allow).";
                case "on" -> "Can only be turned on here (the config file sets the least it may require).";
                case "any" -> "Can be turned on or off here.";
                default -> "Can only be lowered here (the config file sets the most it may allow).";
            });
            // True when the config file leaves nothing this panel can change.
            boolean locked = switch (s.limit()) {
                case "off" -> !Boolean.TRUE.equals(defaults.get(s.key()));
                case "on" -> Boolean.TRUE.equals(defaults.get(s.key()));
                case "any" -> false;
                // Example: config 2 with min 2 leaves nothing lower to choose.
                default -> ((Number) defaults.get(s.key())).intValue() <= s.min();
            };
            o.put("locked", locked);
            out.add(o);
        }
        return out;
    }

    /** Read the stored overrides of known settings that still pass the rules. */
    private void load() {
        if (!Files.isRegularFile(file)) return;
        try {
            // A larger file is ignored without a log line, and the config file's values apply.
            if (Files.size(file) > 64_000) return;    // do not read unbounded text
            // Keys not in SPECS are ignored, so an old or foreign entry never becomes an override.
            if (JsonParser.parse(Files.readString(file, StandardCharsets.UTF_8))
                    instanceof Map<?, ?> m) {
                // Restore each saved change through the same rules that allow it
                // on the panel.
                for (Spec s : SPECS) {
                    Object v = m.get(s.key());
                    Object clean = null;
                    // Ints are range-checked but not checked for being whole; 12.7 loads as 12.
                    if (s.type().equals("bool") && v instanceof Boolean) clean = v;
                    else if (s.type().equals("int") && v instanceof Number n
                            && n.intValue() >= s.min() && n.intValue() <= s.max()) {
                        clean = n.intValue();
                    }
                    if (clean != null && s.limit().equals("any")) {
                        Object base = m.get(BASE + s.key());
                        Object now = defaults.get(s.key());
                        // A change only stands while the config file still has the
                        // value it was made over.
                        if (base == null || !base.equals(now)) {
                            log.accept("Settings: the change to " + s.key() + " made from VellaNia was"
                                    + " dropped because the config file now says " + now + " (it said "
                                    + (base == null ? "something else" : base) + " when the change"
                                    + " was made).");
                            continue;
                        }
                    }
                    // Rechecked against today's config, so a tightened config drops an older
                    // change without a log line.
                    if (clean != null && beyondConfig(s, clean) == null) {
                        overrides.put(s.key(), clean);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // A damaged setting file must not stop the plugin.
            log.accept("Could not read live-settings.json; the config file's values are used ("
                    + e.getClass().getSimpleName() + ").");
        }
    }

    private void save(Map<String, Object> toWrite) {
        synchronized (writing) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
                // Writing a sibling temp file and moving it over means a crash mid-write leaves
                // the old file intact.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, Json.write(toWrite),
                        StandardCharsets.UTF_8);
                try {
                    Files.move(tmp, file,
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fallback for file systems without atomic moves; the replace still happens,
                    // only not atomically.
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
                }
                // Cleared on success, so saveFailed reflects only the latest write.
                saveFailed = false;
            } catch (IOException | RuntimeException e) {
                // The change still lands for this run.
                saveFailed = true;
                log.accept("Could not save live-settings.json; the change lasts until the server"
                        + " restarts (" + e.getClass().getSimpleName() + ").");
            }
        }
    }
}
