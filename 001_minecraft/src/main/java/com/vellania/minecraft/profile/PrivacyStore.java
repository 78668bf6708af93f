/*
 * Keeps per-player hide and show choices as two sets of UUID strings on top of a default flag.
 * isHidden checks the hidden set, then the shown set, then the default. Every choice rewrites a
 * JSON file holding the two sorted lists, and the constructor reads that file back, keeping only
 * valid UUIDs. All state is guarded by the instance lock, and hide calls the forget callback only
 * after saving and releasing the lock.
 */
package com.vellania.minecraft.profile;

import com.vellania.minecraft.Json;
import com.vellania.minecraft.JsonParser;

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
 * Who is hidden from VellaNia (/gvprivacy). A player's own choice beats the server's default;
 * the choices are kept in a small file so they survive a restart.
 */
public final class PrivacyStore {

    private final Path file;
    private final Consumer<String> forget;
    /**
     * hide and show each remove the UUID from the other set first. If a loaded file lists a UUID
     * in both sets, hidden wins in isHidden.
     */
    private final Set<String> hidden = new TreeSet<>();
    private final Set<String> shown = new TreeSet<>();
    /**
     * Not written to the file, so setDefaultHidden lasts only for this run and the constructor
     * argument applies again after a restart.
     */
    private boolean defaultHidden;

    public PrivacyStore(Path file, boolean defaultHidden, Consumer<String> forget) {
        this.file = file;
        this.defaultHidden = defaultHidden;
        // A null callback becomes a no-op, so hide can always call it.
        this.forget = forget == null ? u -> {} : forget;
        load();
    }

    public synchronized boolean isHidden(String uuid) {
        if (hidden.contains(uuid)) return true;
        if (shown.contains(uuid)) return false;
        return defaultHidden;
    }

    /** Hides the player and has what was kept about them forgotten. */
    public void hide(String uuid) {
        synchronized (this) {
            shown.remove(uuid);
            hidden.add(uuid);
            save();
        }
        // Runs outside the lock, so the callback can do slow work or call back into this store
        // without holding it up.
        forget.accept(uuid);
    }

    public synchronized void show(String uuid) {
        hidden.remove(uuid);
        shown.add(uuid);
        save();
    }

    public synchronized void setDefaultHidden(boolean defaultHidden) {
        // Players with an explicit choice keep it; only those in neither set follow the new
        // default.
        this.defaultHidden = defaultHidden;
    }

    private void load() {
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            if (JsonParser.parse(Files.readString(file, StandardCharsets.UTF_8)) instanceof Map<?, ?> m) {
                read(m.get("hidden"), hidden);
                read(m.get("shown"), shown);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file leaves everyone at the default until the next choice rewrites it.
        }
    }

    private static void read(Object list, Set<String> into) {
        if (!(list instanceof List<?> l)) return;
        // Entries that are not strings, or that fail ProfileStore.validUuid, are dropped without
        // error.
        for (Object x : l) if (x instanceof String s && ProfileStore.validUuid(s)) into.add(s);
    }

    private void save() {
        if (file == null) return;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("hidden", new ArrayList<>(hidden));
        out.put("shown", new ArrayList<>(shown));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            // The file is written to a .tmp sibling and then moved over the old one, so a failed
            // write leaves the previous file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(out), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The choice still holds for this run.
        }
    }
}
