/*
 * Serves the panel's Settings tab. view snapshots the editable settings from LiveSettings together
 * with the server's read-only facts. change applies one edit through LiveSettings and answers with
 * a fresh view, adding an error when the edit was refused or could not be saved.
 */
package com.vellania.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * What the panel's Settings tab asks for: the live settings, and the read-only
 * facts this server reports alongside them.
 */
public final class SettingsService {

    private final LiveSettings live;
    private final Supplier<List<Map<String, String>>> facts;

    public SettingsService(LiveSettings live, Supplier<List<Map<String, String>>> facts) {
        this.live = live;
        this.facts = facts;
    }

    public Map<String, Object> view() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("settings", live.view());
        List<Map<String, String>> readonly = new ArrayList<>();
        // The supplier is asked on every call, so facts reflect the moment of the request. Each
        // label and value passes through ModsService.clean, with limits of 60 and 200.
        for (Map<String, String> f : facts.get()) {
            readonly.add(Map.of("label", ModsService.clean(f.get("label"), 60),
                    "value", ModsService.clean(f.get("value"), 200)));
        }
        out.put("readonly", readonly);
        return out;
    }

    public Map<String, Object> change(Map<String, Object> args) {
        Object key = args.get("key");
        Object by = args.get("by");
        // A non-string key arrives as null and a non-string by as an empty string. A null result
        // means the edit was accepted.
        String error = live.set(key instanceof String k ? k : null, args.get("value"),
                by instanceof String b ? b : "");
        Map<String, Object> out = view();
        // A refusal from set takes precedence over the save check, so at most one error is
        // reported.
        if (error != null) {
            out.put("error", error);
        } else if (live.saveFailed()) {
            // The change took effect but survives only until the next restart.
            out.put("error", "Changed, but it could not be written to disk, so it will be lost"
                    + " when the server restarts.");
        }
        return out;
    }
}
