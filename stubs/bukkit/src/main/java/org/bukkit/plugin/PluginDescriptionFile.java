// Stand-in for the Bukkit API: what plugin.yml says about a plugin.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
        if (getName().isEmpty() || getMain().isEmpty() || getVersion().isEmpty()) {
            throw new IllegalArgumentException("plugin.yml needs name, version and main");
        }
    }

    private String text(String key) {
        Object v = yaml.get(key);
        // An absent key gives an empty string, so getDescription and getWebsite never return null
        // here; Bukkit returns null for them when they are unset.
        return v == null ? "" : String.valueOf(v);
    }

    public String getName() { return text("name"); }

    public String getVersion() { return text("version"); }

    public String getMain() { return text("main"); }

    public String getDescription() { return text("description"); }

    public String getWebsite() { return text("website"); }

    public List<String> getAuthors() {
        List<String> out = new ArrayList<>();
        if (yaml.get("author") != null) out.add(text("author"));
        if (yaml.get("authors") instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        return out;
    }

    /** Each command's own section (description, usage, permission, aliases). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yaml.get("commands") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> s ? (Map<String, Object>) s : Map.of()));
        }
        return out;
    }

    /** The permissions declared with "default: op". */
    public List<String> opPermissions() {
        List<String> out = new ArrayList<>();
        if (yaml.get("permissions") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> {
                if (v instanceof Map<?, ?> s && "op".equals(String.valueOf(s.get("default")))) out.add(String.valueOf(k));
            });
        }
        return out;
    }
}
