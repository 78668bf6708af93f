/*
 * Resolves a block state key to a renderable Look using a resource pack. look() parses the key
 * into a name and properties, and resolve() routes fluids, unsafe names and texture-less packs to
 * fixed looks. Other blocks go through pick() to get blockstate model refs, model() and chain() to
 * flatten each model's parents, texPath() to resolve face texture variables, and tex() to decode
 * textures. Every path ends in a flat colour cube or an air look when nothing resolves. Parsed
 * JSON, decoded textures and finished looks are kept in size-capped instance maps, and decoded
 * pixels count against one running budget.
 */
package com.vellania.minecraft.camrender;

import com.vellania.minecraft.JsonParser;
import com.vellania.minecraft.icons.AssetPack;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Turns resource-pack models into mesh materials: a block's blockstate selects a model,
 * the model's parent chain is flattened, and every element face becomes one textured
 * quad - per-face UVs, per-face rotations, partial boxes, element rotations, multipart
 * assemblies.
 *
 * <p>A few vanilla blocks whose models are drawn in code (chests, beds, shulker boxes)
 * get one synthetic box from {@link #drawnByCode(String, String, Map)} instead.
 *
 * <p>Resolution is lazy and memoized per state key; everything is bounded against hostile
 * assets (element/part caps, texture size caps, cache size caps).
 */
final class BlockLooks {

    /**
     * Face indices: they index Elem.faces and FACE_NAMES, so the order of FACE_NAMES must match
     * these values.
     */
    static final int DOWN = 0, UP = 1, NORTH = 2, SOUTH = 3, WEST = 4, EAST = 5;
    static final String[] FACE_NAMES = {"down", "up", "north", "south", "west", "east"};

    /**
     * Values stored in Look.tint; TINT_FIXED takes its colour from Look.fixedTint, and KIND_*
     * values go in Look.kind.
     */
    static final int TINT_NONE = 0, TINT_GRASS = 1, TINT_FOLIAGE = 2, TINT_WATER = 3, TINT_FIXED = 4;
    static final int KIND_AIR = 0, KIND_MODEL = 1, KIND_WATER = 2, KIND_LAVA = 3;

    /**
     * MAX_ELEMENTS bounds the elements kept per model in model(); MAX_PARTS bounds the blockstate
     * parts per look in resolve().
     */
    static final int MAX_ELEMENTS = 24, MAX_PARTS = 8;
    /**
     * Per-side cap in tex(): width must be at most this, and so must height once an animation
     * strip is cut to its first frame.
     */
    static final int MAX_TEXTURE_SIDE = 512;
    // total decoded pixel budget across all cached textures
    static final long MAX_TEXTURE_PIXELS = 8L * 1024 * 1024;

    /**
     * Decoded texture whose alpha classification is computed once in the constructor and read
     * later through the solid and translucent flags.
     */
    static final class Tex {
        final int w, h;
        final int[] px;       // argb
        final boolean translucent, solid;

        Tex(int w, int h, int[] px) {
            this.w = w; this.h = h; this.px = px;
            int semi = 0, visible = 0; // a full 0/255 threshold would drop AA leaf edges
            for (int p : px) {
                int a = p >>> 24;
                // Alpha above 20 counts as visible, and 21..234 also as partial; e.g. 100 visible
                // texels with 6 partial gives 120 > 100 (translucent), while 5 partial gives 100,
                // not above 100.
                if (a > 20) { visible++; if (a < 235) semi++; }
            }
            translucent = visible > 0 && semi * 20 > visible; // >5% partial alpha counts as translucent
            boolean all = true;
            // Solid needs every texel, fully transparent ones included, at alpha 250 or more;
            // opaqueCube relies on this.
            for (int p : px) if ((p >>> 24) < 250) { all = false; break; }
            solid = all;
        }

        /**
         * Nearest-texel lookup in model-pixel coordinates (0..16 per axis). Truncation,
         * clamped to the texture: u = 16 (a UV at its max edge) maps to the last texel.
         */
        int sample(float u, float v) {
            // Scales model units to texels, e.g. w = 16, u = 16 gives x = 16, clamped to 15; w =
            // 32, u = 8 gives x = 16.
            int x = (int) (u * w / 16f), y = (int) (v * h / 16f);
            x = x < 0 ? 0 : x >= w ? w - 1 : x;
            y = y < 0 ? 0 : y >= h ? h - 1 : y;
            return px[y * w + x];
        }
    }

    /**
     * One side of an element with its resolved texture; model() and drawnByCode() fill it, and
     * faces with no resolvable texture stay null in Elem.faces.
     */
    static final class Face {
        Tex tex;
        float[] uv;        // explicit (u0, v0, u1, v1) in 0..16, or null = generic per-face
        int rotation;      // UV rotation of the texture, degrees
        boolean tinted;    // carries tintindex
    }

    // axis-aligned box in model units (0..16) + up to one element rotation about a
    // stored model-space origin
    static final class Elem {
        final float x0, y0, z0, x1, y1, z1;
        final Face[] faces = new Face[6]; // DOWN UP NORTH SOUTH WEST EAST
        boolean shade = true;
        /**
         * Rotation is applied only when rotAxis is 0..2; model() sets cos and sin from the angle,
         * scale from "rescale", and the origin when one is given, else the block centre 8,8,8.
         */
        int rotAxis = -1;          // -1 none, 0 x, 1 y, 2 z
        double cos = 1, sin = 0, scale = 1;
        float ox = 8, oy = 8, oz = 8;

        /**
         * Min/max orders each axis, so from [10,0,0] to [4,16,16] still yields x0 = 4, x1 = 10.
         */
        Elem(float[] from, float[] to) {
            x0 = Math.min(from[0], to[0]); y0 = Math.min(from[1], to[1]); z0 = Math.min(from[2], to[2]);
            x1 = Math.max(from[0], to[0]); y1 = Math.max(from[1], to[1]); z1 = Math.max(from[2], to[2]);
        }
    }

    // a blockstate part: elements + blockstate rotation (multiples of 90)
    static final class Part {
        final Elem[] elems;
        final int rx, ry; // quarter-turns, 0..3

        Part(Elem[] elems, int rx, int ry) {
            this.elems = elems;
            // Truncates to whole quarter-turns and folds negatives into 0..3: -90 gives -1 % 4 =
            // -1, then (+4) % 4 = 3; 450 gives 1; 45 gives 0.
            this.rx = ((rx / 90) % 4 + 4) % 4;
            this.ry = ((ry / 90) % 4 + 4) % 4;
        }
    }

    /**
     * Result of resolve(); the defaults (KIND_AIR, no parts) form the air look that flat() returns
     * when it builds no cube.
     */
    static final class Look {
        int kind = KIND_AIR;
        Part[] parts = new Part[0];
        int tint = TINT_NONE;
        int fixedTint;          // rgb for TINT_FIXED
        boolean waterMedium;
        boolean glow;
        Tex fluid;              // water/lava still texture
    }

    /** True when the look's single part holds an unrotated full cube whose six faces are all opaque. */
    static boolean opaqueCube(Look l) {
        // Only the first element covering the whole 0..16 cube without rotation decides; the
        // result is whether all six of its faces exist and are solid, and other elements are not
        // checked once that one is found.
        if (l == null || l.kind != KIND_MODEL || l.parts.length != 1) return false;
        for (Elem e : l.parts[0].elems) {
            if (e.rotAxis < 0 && e.x0 <= 0 && e.y0 <= 0 && e.z0 <= 0 && e.x1 >= 16 && e.y1 >= 16 && e.z1 >= 16) {
                for (Face f : e.faces)
                    if (f == null || !f.tex.solid) return false;
                return true;
            }
        }
        return false;
    }

    /**
     * looks caches per state key, textures and jsons per asset path; textures and jsons also store
     * null for missing or failed assets, so those are not read again.
     */
    private final AssetPack pack;
    private final Map<String, Look> looks = new HashMap<>();
    private final Map<String, Tex> textures = new HashMap<>();
    /**
     * Running total of decoded pixels across cached textures, checked against MAX_TEXTURE_PIXELS
     * in tex().
     */
    private long texturePixels;
    private final Map<String, Map<?, ?>> jsons = new HashMap<>();
    final int[] grassMap, foliageMap; // 256x256 argb colormaps, or null

    BlockLooks(AssetPack pack) {
        this.pack = pack;
        // Colormaps are kept only when they decode to exactly 256x256; any other size leaves the
        // field null.
        grassMap = colormap("assets/minecraft/textures/colormap/grass.png");
        foliageMap = colormap("assets/minecraft/textures/colormap/foliage.png");
    }

    /**
     * True only when a pack exists and reports at least one jar; resolve() uses it to skip model
     * lookup.
     */
    boolean hasTextures() { return pack != null && pack.jars() > 0; }

    private int[] colormap(String path) {
        Tex t = tex(path);
        return t != null && t.w == 256 && t.h == 256 ? t.px : null;
    }

    /** Look for one world state key (namespaced name [+ blockstate props]), memoized. */
    Look look(String key, int mapColor, boolean solid) {
        // resolve() and flat() both return a Look, never null, so every result is cached until the
        // map reaches 20,000 keys; after that, new keys are resolved again on each call.
        Look l = looks.get(key);
        if (l == null) {
            try { l = resolve(key, mapColor, solid); }
            catch (RuntimeException e) { l = flat(mapColor, solid); } // hostile asset: fall back to a flat cube
            if (looks.size() < 20_000) looks.put(key, l); // cache size bound
        }
        return l;
    }

    private Look resolve(String key, int mapColor, boolean solid) {
        String name = VoxelWorld.stripProps(key);
        Map<String, String> props = props(key);
        // A name without a colon falls into the "minecraft" namespace, with the whole name as the
        // path.
        int colon = name.indexOf(':');
        String ns = colon < 0 ? "minecraft" : name.substring(0, colon);
        String path = colon < 0 ? name : name.substring(colon + 1);
        // Names with characters outside safe() never reach an asset path; they get the flat cube.
        if (!safe(ns) || !safe(path)) return flat(mapColor, solid);

        // fluids: still texture, with a flat cube as the lava fallback for packs without it
        boolean vanilla = ns.equals("minecraft");
        // Fluid checks come before hasTextures(), so water keeps its water kind even without a
        // pack; its fluid texture may be null.
        if (vanilla && (path.equals("water") || path.equals("bubble_column"))) {
            Look l = new Look();
            l.kind = KIND_WATER; l.waterMedium = true; l.tint = TINT_WATER;
            l.fluid = tex("assets/minecraft/textures/block/water_still.png");
            return l;
        }
        if (vanilla && path.equals("lava")) {
            Look l = new Look();
            l.kind = KIND_LAVA; l.glow = true;
            l.fluid = tex("assets/minecraft/textures/block/lava_still.png");
            // Forcing solid to true makes flat() build a cube; a negative map colour is replaced
            // with an orange default.
            if (l.fluid == null) return flat(mapColor < 0 ? 0xFF5A00 : mapColor, true);
            return l;
        }
        if (!hasTextures()) return flat(mapColor, solid);

        Map<?, ?> bs = json("assets/" + ns + "/blockstates/" + path + ".json");
        List<Part> parts = new ArrayList<>();
        if (bs != null) {
            // Refs past MAX_PARTS, refs without a string "model", and models yielding no elements
            // add nothing; x and y rotations default to 0 when absent.
            for (Map<?, ?> ref : pick(bs, props)) {
                if (parts.size() >= MAX_PARTS || !(ref.get("model") instanceof String m)) continue;
                Elem[] elems = model(m, ns);
                if (elems != null && elems.length > 0)
                    parts.add(new Part(elems, intOf(ref.get("x")), intOf(ref.get("y"))));
            }
        }
        Look l = new Look();
        // Reached when the blockstate is missing, selects nothing, or every model came up empty.
        if (parts.isEmpty()) {
            // no geometry from the models: a few vanilla blocks drawn in code get a
            // synthetic box, everything else the flat cube
            Elem[] special = drawnByCode(ns, path, bs);
            if (special == null) return flat(mapColor, solid);
            parts.add(new Part(special, 0, 0));
        }
        l.kind = KIND_MODEL;
        l.parts = parts.toArray(new Part[0]);
        // Waterlogged needs the exact string "true"; the named underwater plants count as in water
        // without that property.
        l.waterMedium = "true".equals(props.get("waterlogged"))
                || (vanilla && (path.equals("kelp") || path.equals("kelp_plant")
                || path.equals("seagrass") || path.equals("tall_seagrass")));
        // A missing "lit" property counts as lit; only an explicit "false" turns glow off for GLOW
        // names.
        l.glow = vanilla && (GLOW.contains(path)) && !"false".equals(props.get("lit"));
        tintOf(l, ns, path);
        return l;
    }

    private static final Set<String> GLOW = Set.of("glowstone", "sea_lantern", "shroomlight",
            "magma_block", "jack_o_lantern", "lantern", "soul_lantern", "torch", "wall_torch",
            "soul_torch", "soul_wall_torch", "redstone_lamp", "ochre_froglight",
            "verdant_froglight", "pearlescent_froglight", "end_rod", "beacon", "campfire",
            "soul_campfire", "fire", "soul_fire", "glow_lichen", "crying_obsidian",
            "respawn_anchor", "lava_cauldron", "furnace", "blast_furnace", "smoker",
            "redstone_torch", "redstone_wall_torch", "sea_pickle", "candle", "light");

    /**
     * Chooses the tint for the whole look from the block name alone.
     */
    private static void tintOf(Look l, String ns, String path) {
        if (!ns.equals("minecraft")) {
            // unknown namespaces: grass-named blocks take the grass map, the rest foliage
            l.tint = path.endsWith("_leaves") ? TINT_FOLIAGE : path.contains("grass") ? TINT_GRASS : TINT_FOLIAGE;
            return;
        }
        switch (path) {
            case "spruce_leaves" -> fixed(l, 0x619961);
            case "birch_leaves" -> fixed(l, 0x80A755);
            case "mangrove_leaves" -> fixed(l, 0x92C648);
            case "lily_pad" -> fixed(l, 0x208030);
            case "redstone_wire" -> fixed(l, 0x9C0000);
            case "melon_stem", "pumpkin_stem", "attached_melon_stem", "attached_pumpkin_stem" -> fixed(l, 0x8CB43C);
            case "grass_block", "short_grass", "tall_grass", "fern", "large_fern",
                    "potted_fern", "sugar_cane", "bush" -> l.tint = TINT_GRASS;
            case "water_cauldron" -> l.tint = TINT_WATER;
            // Every other vanilla block, untinted ones included, gets the foliage tint.
            default -> l.tint = TINT_FOLIAGE;
        }
    }

    private static void fixed(Look l, int rgb) {
        l.tint = TINT_FIXED; l.fixedTint = rgb;
    }

    /**
     * Vanilla chests, beds and shulker boxes have their geometry drawn in code; they get one
     * synthetic box here, textured with the model chain's "particle" texture. Returns null
     * when the block isn't one of them or no particle texture resolves.
     */
    private Elem[] drawnByCode(String ns, String path, Map<?, ?> bs) {
        if (!ns.equals("minecraft")) return null; // vanilla only
        float[] box;
        // endsWith matches any path ending in "chest", so plain, trapped and ender chests all get
        // the 1..15 by 0..14 box.
        if (path.endsWith("chest")) {
            box = new float[]{1, 0, 1, 15, 14, 15};
        } else if (path.endsWith("_bed")) {
            box = new float[]{0, 3, 0, 16, 9, 16}; // mattress slab
        } else if (path.endsWith("shulker_box")) {
            box = new float[]{0, 0, 0, 16, 16, 16};
        } else {
            return null;
        }
        // the first model's "particle" texture
        String particle = null;
        // Selects with no properties: a variant with an empty condition matches, else the first
        // variant is used; for multipart, parts without "when" apply.
        if (bs != null)
            for (Map<?, ?> ref : pick(bs, Map.of()))
                if (ref.get("model") instanceof String m) {
                    Map<String, String> t = new LinkedHashMap<>();
                    // chain() is run only for texture variables; the element list it collects is
                    // discarded.
                    chain(m, ns, t, new ArrayList<>());
                    particle = texPath(t, "particle", ns);
                    break;
                }
        // A missing or undecodable particle texture returns null, and resolve() then falls back to
        // the flat cube.
        Tex tx = particle == null ? null : tex(particle);
        if (tx == null) return null;
        Elem e = new Elem(new float[]{box[0], box[1], box[2]}, new float[]{box[3], box[4], box[5]});
        // All six faces share the particle texture, are untinted, and leave uv null.
        for (int f = 0; f < 6; f++) {
            Face face = new Face();
            face.tex = tx;
            e.faces[f] = face;
        }
        return new Elem[]{e};
    }

    /**
     * Builds geometry only for a non-negative map colour on a solid block; any other input returns
     * the empty air look.
     */
    private static Look flat(int mapColor, boolean solid) {
        Look l = new Look();
        if (mapColor >= 0 && solid) {
            // one full-cube element textured 1x1 with the face colour
            Tex t = new Tex(1, 1, new int[]{0xFF000000 | (mapColor & 0xFFFFFF)});
            Elem e = new Elem(new float[]{0, 0, 0}, new float[]{16, 16, 16});
            for (int f = 0; f < 6; f++) {
                Face face = new Face();
                face.tex = t;
                e.faces[f] = face;
            }
            l.kind = KIND_MODEL;
            l.parts = new Part[]{new Part(new Elem[]{e}, 0, 0)};
        }
        return l;
    }

    // ---- state props ---------------------------------------------------------------------

    static Map<String, String> props(String key) {
        // Parses "name[k=v,...]", e.g. "oak_stairs[facing=east,half=top]" gives {facing=east,
        // half=top}; tokens without '=' or starting with '=' are dropped, and a key without
        // brackets gives an empty map.
        Map<String, String> out = new HashMap<>();
        int b = key.indexOf('['), e = key.lastIndexOf(']');
        if (b < 0 || e <= b) return out;
        for (String kv : key.substring(b + 1, e).split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
        }
        return out;
    }

    /** Resolve a blockstate json to the selected model refs for the given state props. */
    static List<Map<?, ?>> pick(Map<?, ?> bs, Map<String, String> props) {
        List<Map<?, ?>> out = new ArrayList<>();
        // Variants: the first entry in map iteration order whose condition matches wins; if none
        // matches, the first entry is used.
        if (bs.get("variants") instanceof Map<?, ?> variants) {
            Object chosen = null, first = null;
            for (Map.Entry<?, ?> e : variants.entrySet()) {
                if (first == null) first = e.getValue();
                if (e.getKey() instanceof String cond && matches(cond, props)) {
                    chosen = e.getValue();
                    break;
                }
            }
            add(out, chosen != null ? chosen : first);
        } else if (bs.get("multipart") instanceof List<?> parts) {
            for (Object p : parts) {
                if (!(p instanceof Map<?, ?> part)) continue;
                if (part.get("when") == null || when(part.get("when"), props, 0)) add(out, part.get("apply"));
            }
        }
        return out;
    }

    /**
     * A single ref object is added as is; a weighted list contributes only its first entry, and
     * anything else nothing.
     */
    private static void add(List<Map<?, ?>> out, Object v) {
        if (v instanceof Map<?, ?> m) out.add(m);
        else if (v instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map<?, ?> m)
            out.add(m); // weighted list: first
    }

    /**
     * Each comma-separated "k=v" in the condition must equal the state's value exactly; state
     * properties not named are ignored. "facing=east,half=top" needs both to match.
     */
    private static boolean matches(String cond, Map<String, String> props) {
        if (cond.isEmpty()) return true;
        for (String kv : cond.split(",")) {
            int eq = kv.indexOf('=');
            if (eq < 0) return false;
            String have = props.get(kv.substring(0, eq)), want = kv.substring(eq + 1);
            if (have == null || !have.equals(want)) return false;
        }
        return true;
    }

    /**
     * Depth above 6 or a non-object fails. "OR" takes precedence over "AND", and both over plain
     * keys in the same object.
     */
    private static boolean when(Object w, Map<String, String> props, int depth) {
        if ((depth > 6) || !(w instanceof Map<?, ?> m)) return false; // nesting depth cap
        if (m.get("OR") instanceof List<?> or) {
            for (Object o : or) if (when(o, props, depth + 1)) return true;
            return false;
        }
        if (m.get("AND") instanceof List<?> and) {
            for (Object o : and) if (!when(o, props, depth + 1)) return false;
            return true;
        }
        // Plain keys: each must be present in the state, and its value must be one of the '|'
        // alternatives; {"north":"low|tall"} matches north=tall.
        for (Map.Entry<?, ?> e : m.entrySet()) {
            String have = props.get(String.valueOf(e.getKey()));
            if (have == null) return false;
            boolean any = false;
            for (String alt : String.valueOf(e.getValue()).split("\\|")) if (alt.equals(have)) {
                any = true;
                break;
            }
            if (!any) return false;
        }
        return true;
    }

    // ---- models --------------------------------------------------------------------------

    /** Flatten a model's parent chain (textures + first non-empty elements) and build it. */
    private Elem[] model(String ref, String defaultNs) {
        // Texture variables merged from the whole parent chain, and at most one element list, the
        // most derived one.
        Map<String, String> textures = new LinkedHashMap<>();
        List<Object> elements = new ArrayList<>();
        String ns = chain(ref, defaultNs, textures, elements);
        // Null when the model itself could not be loaded, when no model in the chain had elements,
        // or when the entry is not a list.
        if (ns == null || elements.isEmpty() || !(elements.get(0) instanceof List<?> list)) return null;

        List<Elem> out = new ArrayList<>();
        for (Object o : list) {
            if (out.size() >= MAX_ELEMENTS) break;
            if (!(o instanceof Map<?, ?> m)) continue;
            float[] from = vec(m.get("from")), to = vec(m.get("to"));
            if (from == null || to == null) continue;
            Elem e = new Elem(from, to);
            // Shading stays on unless the element sets "shade" to false explicitly.
            if (Boolean.FALSE.equals(m.get("shade"))) e.shade = false;
            // A zero or missing angle leaves the element unrotated; any axis other than "x" or "z"
            // is treated as y.
            if (m.get("rotation") instanceof Map<?, ?> r && r.get("angle") instanceof Number a && a.doubleValue() != 0) {
                String axis = String.valueOf(r.get("axis"));
                e.rotAxis = axis.equals("x") ? 0 : (axis.equals("z") ? 2 : 1);
                double rad = Math.toRadians(a.doubleValue());
                e.cos = Math.cos(rad);
                e.sin = Math.sin(rad);
                if (Boolean.TRUE.equals(r.get("rescale")))
                    e.scale = 1 / Math.max(0.3, Math.abs(Math.cos(rad)));
                float[] origin = vec(r.get("origin"));
                if (origin != null) {
                    e.ox = origin[0];
                    e.oy = origin[1];
                    e.oz = origin[2];
                }
            }
            boolean any = false;
            if (m.get("faces") instanceof Map<?, ?> faces) {
                for (int f = 0; f < 6; f++) {
                    if (!(faces.get(FACE_NAMES[f]) instanceof Map<?, ?> fm)) continue;
                    if (!(fm.get("texture") instanceof String t)) continue;
                    // "#side" is looked up as variable "side"; a literal such as "block/stone" is
                    // passed through with no variable key.
                    String p = texPath(textures, t.startsWith("#") ? t.substring(1) : null, ns, t);
                    Tex tx = p == null ? null : tex(p);
                    if (tx == null) continue; // unresolvable -> no face
                    Face face = new Face();
                    face.tex = tx;
                    // Any numeric tintindex marks the face tinted; its value is not stored.
                    face.tinted = fm.get("tintindex") instanceof Number;
                    face.rotation = intOf(fm.get("rotation"));
                    // An explicit UV needs exactly four numbers; otherwise uv stays null.
                    if (fm.get("uv") instanceof List<?> uv && uv.size() == 4) {
                        float[] u = new float[4];
                        boolean ok = true;
                        for (int i = 0; i < 4; i++)
                            if (uv.get(i) instanceof Number n) u[i] = n.floatValue();
                            else {
                                ok = false;
                                break;
                            }
                        if (ok) face.uv = u;
                    }
                    e.faces[f] = face;
                    any = true;
                }
            }
            // Elements without at least one resolvable face are dropped entirely.
            if (any) out.add(e);
        }
        return out.toArray(new Elem[0]);
    }

    /**
     * Walk parent -> ... -> root, merging texture vars (child wins) and keeping the most
     * derived element list.
     */
    private String chain(String ref, String defaultNs, Map<String, String> textures, List<Object> elements) {
        // Stops at 10 hops, a "builtin/" parent, an unsafe name, a repeated model (cycle) or a
        // missing file. The returned namespace is that of the first loaded model, or null if the
        // starting ref itself failed.
        Set<String> seen = new HashSet<>();
        String cur = ref, curNs = defaultNs, firstNs = null;
        for (int depth = 0; cur != null && depth < 10; depth++) {
            int c = cur.indexOf(':');
            // A ref without a colon resolves to "minecraft", whatever defaultNs was passed in.
            String ns = c < 0 ? "minecraft" : cur.substring(0, c);
            String path = c < 0 ? cur : cur.substring(c + 1);
            if (path.startsWith("builtin/") || !safe(ns) || !safe(path) || !seen.add(ns + ":" + path)) break;
            Map<?, ?> m = json("assets/" + ns + "/models/" + path + ".json");
            if (m == null) break;
            if (firstNs == null) firstNs = ns;
            if (m.get("textures") instanceof Map<?, ?> tm)
                for (Map.Entry<?, ?> e : tm.entrySet())
                    if (e.getKey() instanceof String k && e.getValue() instanceof String v)
                        textures.putIfAbsent(k, v); // first (most derived) wins
            // Only the first element list met, from the most derived model, is kept; parents'
            // elements are ignored.
            if (elements.isEmpty() && m.get("elements") instanceof List<?> l) elements.add(l);
            cur = m.get("parent") instanceof String p ? p : null;
            curNs = ns;
        }
        return firstNs;
    }

    /** Resolve a face texture variable chain to a texture asset path. */
    private static String texPath(Map<String, String> textures, String key, String ns) {
        return texPath(textures, key, ns, null);
    }

    private static String texPath(Map<String, String> textures, String key, String ns, String literal) {
        // With textures {all:"block/stone", side:"#all"}, key "side" goes to "#all", then
        // "block/stone", then "assets/minecraft/textures/block/stone.png". Up to 8 '#' hops are
        // followed; a chain still on '#' after that, or a missing variable, gives null.
        String v = key == null ? literal : textures.get(key);
        for (int i = 0; v != null && v.startsWith("#") && i < 8; i++) v = textures.get(v.substring(1));
        if (v == null || v.startsWith("#")) return null;
        int c = v.indexOf(':');
        String tns = c < 0 ? "minecraft" : v.substring(0, c);
        String tp = c < 0 ? v : v.substring(c + 1);
        if (!safe(tns) || !safe(tp)) return null;
        return "assets/" + tns + "/textures/" + tp + ".png";
    }

    private static boolean safe(String s) {
        // Allows only lowercase letters, digits, '_', '-', '.' and '/'; rejects empty or
        // over-128-character strings, "..", a leading slash and "//", so built asset paths stay
        // under "assets/".
        if (s.isEmpty() || s.length() > 128 || s.contains("..") || s.startsWith("/") || s.contains("//")) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.' || ch == '/'))
                return false;
        }
        return true;
    }

    /**
     * Needs exactly three finite numbers; each is clamped to -16..32 model units.
     */
    private static float[] vec(Object o) {
        if (!(o instanceof List<?> l) || l.size() != 3) return null;
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) {
            if (!(l.get(i) instanceof Number n) || !Double.isFinite(n.doubleValue())) return null;
            v[i] = Math.max(-16, Math.min(32, n.floatValue())); // hostile coords can't explode the mesh
        }
        return v;
    }

    /**
     * Non-numbers give 0; fractional numbers are truncated toward zero.
     */
    private static int intOf(Object o) { return o instanceof Number n ? n.intValue() : 0; }

    // ---- asset caches --------------------------------------------------------------------

    private Map<?, ?> json(String path) {
        // Absent files, non-object JSON and IllegalArgumentException from the parser all cache
        // null; other runtime exceptions reach the catch in look().
        if (pack == null) return null;
        if (jsons.containsKey(path)) return jsons.get(path);
        Map<?, ?> m = null;
        byte[] b = pack.read(path);
        if (b != null) {
            try {
                m = JsonParser.parse(new String(b, StandardCharsets.UTF_8)) instanceof Map<?, ?> p ? p : null;
            }
            catch (IllegalArgumentException e) { m = null; }
        }
        if (jsons.size() < 20_000) jsons.put(path, m);
        return m;
    }

    /**
     * Width must be 1..512 and height up to 32768 before the strip check; a 16x256 strip becomes
     * its first 16x16 frame, while a tall image whose height is not a multiple of its width is
     * rejected by the 512 check.
     */
    Tex tex(String path) {
        if (pack == null) return null;
        if (textures.containsKey(path)) return textures.get(path);
        Tex t = null;
        byte[] b = pack.read(path);
        if (b != null) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
                if (img != null && img.getWidth() >= 1 && img.getWidth() <= MAX_TEXTURE_SIDE
                        && img.getHeight() >= 1 && img.getHeight() <= 32768) {
                    int w = img.getWidth(), h = img.getHeight();
                    if (h > w && h % w == 0) h = w; // animation strip: first frame
                    // cap the aggregate decoded pixels too, not just the per-side size
                    if (h <= MAX_TEXTURE_SIDE && texturePixels + (long) w * h <= MAX_TEXTURE_PIXELS) {
                        texturePixels += (long) w * h;
                        // Reads only the top w*h region as ARGB, which is the first frame of a
                        // strip.
                        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
                        t = new Tex(w, h, px);
                    }
                }
            } catch (IOException | RuntimeException e) {
                t = null;
            }
        }
        // Failed or rejected textures are cached as null too; past 4,000 entries, uncached paths
        // are read and decoded again on each call.
        if (textures.size() < 4_000) textures.put(path, t);
        return t;
    }
}
