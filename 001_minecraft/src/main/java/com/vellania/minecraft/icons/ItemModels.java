package com.vellania.minecraft.icons;

import com.vellania.minecraft.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves an item's icon from the asset pack: items/&lt;id&gt;.json model
 * selectors, parent chasing, "#key" texture variables, and the parent
 * builtins — builtin/generated (flat sprites, stacked layers) and
 * builtin/entity or builtin/missing (no icon). Other models yield an
 * isometric cube from the up/side texture variables, or else a flat icon from
 * any referenced texture. Pure functions over an {@link AssetPack}; nothing
 * here decodes an image.
 */
public final class ItemModels {
    private ItemModels() {
    }

    /** Resource location "namespace:path", both parts restricted to what asset paths allow. */
    public static final Pattern ID = Pattern.compile("^([a-z0-9_.-]{1,32}):([a-z0-9_./-]{1,64})$");

    /** Hard cap on model-chain hops. */
    private static final int MAX_DEPTH = 8;

    public enum Kind {
        /** Stack these textures bottom-up as flat sprites. */
        FLAT,
        /** Isometric cube with (top, left-face, right-face) textures. */
        CUBE
    }

    public record Resolved(Kind kind, List<String> layers) {
    }

    /** See {@link #ID}; a null or malformed id never touches the pack. */
    public static boolean validId(String id) {
        if (id == null) {
            return false;
        }
        Matcher m = ID.matcher(id);
        // The character set allows '.' and '/', so "..", "//" and a leading '/' in the path are
        // refused here.
        return m.matches() && !m.group(2).contains("..") && !m.group(2).contains("//")
                && !m.group(2).startsWith("/");
    }

    /** The top-level JSON object at an asset path, or null when absent/malformed/oversized. */
    private static Map<?, ?> json(AssetPack pack, String path) {
        byte[] bytes = pack.read(path);
        if (bytes == null) {
            return null;
        }
        try {
            // Valid JSON that is not an object at the top also yields null.
            return JsonParser.parse(new String(bytes, StandardCharsets.UTF_8)) instanceof Map<?, ?> m
                    ? m : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Namespace + path pieces of a resource location ("namespace:path", bare path = given default namespace). */
    private static String[] split(String ref, String defaultNs) {
        int colon = ref.indexOf(':');
        return colon < 0 ? new String[] {defaultNs, ref}
                : new String[] {ref.substring(0, colon), ref.substring(colon + 1)};
    }

    /**
     * The model id an items/&lt;id&gt;.json "model" node settles on: a direct
     * "model" string, else the first one found depth-first under the "model",
     * "fallback", "on_false" and "on_true" keys, then under any other value or
     * list element. The recursion depth is bounded.
     */
    private static String modelOf(Object node, int depth) {
        // Depth 12 bounds the recursion through deeply nested selector JSON.
        if (depth > 12) {
            return null;
        }
        if (node instanceof Map<?, ?> m) {
            // A plain string wins. When "model" is itself an object, it is searched like any other
            // node.
            Object direct = m.get("model");
            if (direct instanceof String s) {
                return s;
            }
            for (String key : new String[] {"model", "fallback", "on_false", "on_true"}) {
                if (m.get(key) != null) {
                    String found = modelOf(m.get(key), depth + 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
            for (Object v : m.values()) {
                String found = modelOf(v, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof List<?> l) {
            for (Object v : l) {
                String found = modelOf(v, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Resolve an item id into icon layers, or null when no usable texture can be found (no icon at all). */
    public static Resolved resolve(AssetPack pack, String id) {
        if (!validId(id)) {
            return null;
        }
        String[] parts = split(id, "minecraft");
        String ns = parts[0];
        String name = parts[1];

        String modelRef = null;
        Map<?, ?> def = json(pack, "assets/" + ns + "/items/" + name + ".json");
        if (def != null) {
            modelRef = modelOf(def.get("model"), 0);
        }
        if (modelRef == null) {
            // No usable items/ definition: fall back to the item model of the same name.
            modelRef = ns + ":item/" + name;
        }

        Map<String, String> textures = new LinkedHashMap<>(); // variables, child's first
        Set<String> seen = new HashSet<>();
        String ref = modelRef;
        String currentNs = ns;
        boolean generated = false;
        boolean entity = false;
        // A chain longer than MAX_DEPTH stops with the textures gathered so far rather than
        // failing.
        for (int depth = 0; ref != null && depth < MAX_DEPTH; depth++) {
            String[] r = split(ref, currentNs);
            // Builtins are matched on their path alone, in any namespace.
            if (!validId(r[0] + ":" + r[1]) && !r[1].startsWith("builtin/")) {
                return null;
            }
            if (r[1].equals("builtin/generated")) {
                generated = true;
                break;
            }
            if (r[1].equals("builtin/entity") || r[1].equals("builtin/missing")) {
                entity = true;
                break;
            }
            // The builtin checks come first, so a builtin never counts toward cycle detection.
            if (!seen.add(r[0] + ":" + r[1])) {
                return null; // cycle
            }
            Map<?, ?> model = json(pack, "assets/" + r[0] + "/models/" + r[1] + ".json");
            if (model == null) {
                // A missing parent ends the chain but keeps the textures already collected.
                break;
            }
            if (model.get("textures") instanceof Map<?, ?> tm) {
                for (Map.Entry<?, ?> e : tm.entrySet()) {
                    // The child's declaration wins over its parents' (child is walked first).
                    if (e.getValue() instanceof String s && e.getKey() instanceof String k) {
                        textures.putIfAbsent(k, s);
                    }
                }
            }
            ref = model.get("parent") instanceof String s ? s : null;
            // A bare parent ref resolves in the namespace of the model naming it, while texture
            // refs below default to the item's namespace.
            currentNs = r[0];
        }
        if (entity) {
            return null;
        }
        if (generated) {
            List<String> layers = new ArrayList<>();
            // Only layer0..layer4 are read. Missing indices are skipped, so the remaining layers
            // close up.
            for (int i = 0; i < 5; i++) {
                String tex = texture(textures, "layer" + i, ns);
                if (tex != null) {
                    layers.add(tex);
                }
            }
            return layers.isEmpty() ? null : new Resolved(Kind.FLAT, layers);
        }
        // Each face takes the first key that resolves. For example, a model with only "all" uses
        // that texture for all three faces, and a pillar uses "end" on top and "side" on both
        // sides.
        String up = first(textures, ns, "up", "top", "end", "all", "particle");
        String left = first(textures, ns, "south", "front", "north", "side", "all", "west", "east", "particle");
        String right = first(textures, ns, "east", "side", "west", "all", "south", "north", "front", "particle");
        if (up != null && left != null && right != null) {
            return new Resolved(Kind.CUBE, List.of(up, left, right));
        }
        // No full cube: fall back to the first texture the model references.
        for (String k : textures.keySet()) {
            String tex = texture(textures, k, ns);
            if (tex != null) {
                return new Resolved(Kind.FLAT, List.of(tex));
            }
        }
        return null;
    }

    private static String first(Map<String, String> textures, String ns, String... keys) {
        for (String k : keys) {
            String tex = texture(textures, k, ns);
            if (tex != null) {
                return tex;
            }
        }
        return null;
    }

    /** A "#key" chased to the final texture id, mapped to its entry path ({@code assets/ns/textures/...png}). */
    private static String texture(Map<String, String> textures, String key, String defaultNs) {
        String value = textures.get(key);
        int hops = 0;
        // At most 6 hops, so a self-reference such as "#a" → "#a" ends and yields null below.
        while (value != null && value.startsWith("#") && hops++ < 6) {
            value = textures.get(value.substring(1));
        }
        if (value == null || value.startsWith("#")) {
            return null; // unresolved or depth-capped variable
        }
        String[] r = split(value, defaultNs);
        if (!validId(r[0] + ":" + r[1])) {
            return null;
        }
        // For example, "minecraft:block/stone" becomes assets/minecraft/textures/block/stone.png.
        return "assets/" + r[0] + "/textures/" + r[1] + ".png";
    }
}
