package com.vellania.minecraft.camrender;

import java.util.function.BooleanSupplier;

/**
 * CPU raycaster over a {@link VoxelWorld}: DDA through the integer grid,
 * exact-ish entry into voxel-shaped blocks, front-to-back alpha compositing
 * over a sky gradient, day/night-aware lighting and exponential water
 * absorption.
 */
final class Raytracer {

    /**
     * Vertical field of view in degrees.
     */
    static final float FOV_DEGREES = 70f;

    private final VoxelWorld w;
    private final BlockLooks.Look[] looks;
    private final BlockLooks book;
    private final SceneSource.Kind kind;
    private final float maxDist;
    private final float fogStart;

    private final float dayFactor; // 1 = noon, 0 = midnight
    private final float sunX, sunY; // sun direction in the x-y plane
    private final float[] zenith = new float[3]; // sky colour straight up
    private final float[] horizon = new float[3]; // sky colour at the horizon
    private final float glowX; // signed sun x-component for the sunset glow
    private final float glow; // sunset strength
    private final float ambient; // minimum light floor (nether / end)

    // per-block results, reused across pixels (single-threaded use)
    private final boolean[] opaque;

    // ray state
    private float cr, cg, cb, trans;

    Raytracer(VoxelWorld world, BlockLooks.Look[] looks, BlockLooks book, SceneSource.Kind kind, long dayTime,
            float maxDist) {
        this.w = world;
        this.looks = looks;
        this.book = book;
        this.kind = kind;
        this.maxDist = maxDist;
        // Nether fog begins at 20% of maxDist, elsewhere at 55%.
        this.fogStart = kind == SceneSource.Kind.NETHER ? maxDist * 0.20f : maxDist * 0.55f;

        this.opaque = new boolean[looks.length];
        // Precomputed per block id so smooth() can test corners by table lookup.
        for (int i = 0; i < looks.length; i++) opaque[i] = BlockLooks.opaqueCube(looks[i]);

        // Sun direction in the x-y plane from the game's time of day: sunrise
        // in the east, noon overhead, sunset in the west, night below.
        double angle = (((dayTime % 24000) + 24000) % 24000) / 24000.0 * Math.PI * 2;
        // The double modulo wraps negative times into 0..23999. Example: dayTime 0 gives angle 0
        // (sunX 1, sunY 0, sun on the horizon), and 6000 gives sunY 1 (overhead).
        this.sunX = (float) Math.cos(angle);
        this.sunY = (float) Math.sin(angle);
        // This phase is shifted a quarter day so the cosine peaks at noon. Example: dayTime 6000
        // gives celestial 0 and dayFactor min(1, 2.5) = 1; dayTime 18000 gives 0.5 and clamps to
        // 0; dayTime 0 gives 0.75 and dayFactor 0.5.
        double celestial = (((dayTime / 24000.0 - 0.25) % 1) + 1) % 1;
        this.dayFactor = (float) Math.max(0, Math.min(1, Math.cos(celestial * Math.PI * 2) * 2 + 0.5));

        switch (kind) {
            case NETHER -> {
                set(zenith, 0.20f, 0.03f, 0.03f);
                set(horizon, 0.20f, 0.03f, 0.03f);
                this.ambient = 0.10f;
                this.glow = 0;
                this.glowX = 0;
            }
            case END -> {
                set(zenith, 0.06f, 0.04f, 0.09f);
                set(horizon, 0.09f, 0.07f, 0.12f);
                this.ambient = 0.28f;
                this.glow = 0;
                this.glowX = 0;
            }
            default -> {
                float d = dayFactor;
                set(zenith, mix(0.01f, 0.45f, d), mix(0.015f, 0.62f, d), mix(0.05f, 1.0f, d));
                set(horizon, mix(0.03f, 0.74f, d), mix(0.04f, 0.84f, d), mix(0.09f, 1.0f, d));
                this.ambient = 0;
                // The glow peaks at 1 when sunY is 0.05 and falls to 0 at sunY 0.4 and at -0.3.
                this.glow = sunY > -0.3f && sunY < 0.4f ? (float) Math.cos((sunY - 0.05f) / 0.35f * Math.PI / 2) : 0;
                // Only the sign is kept, so the glow sits on the east or west side of the sky.
                this.glowX = Math.signum(sunX);
            }
        }
    }

    private static void set(float[] v, float r, float g, float b) {
        v[0] = r;
        v[1] = g;
        v[2] = b;
    }

    private static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * Renders the scene and returns RGB pixels, or {@code null} if
     * {@code cancelled} turned true. All inputs are in block-grid coordinates
     * (1 block = 1 unit; a block spans {@code x..x+1}).
     */
    int[] render(double ex, double ey, double ez, float yawDeg, float pitchDeg,
            int width, int height, BooleanSupplier cancelled) {
        int[] pixels = new int[width * height];

        double yaw = Math.toRadians(yawDeg), pitch = Math.toRadians(pitchDeg);
        // Camera basis straight from the game: +z forward at yaw 0, -y forward
        // at pitch +90 (clamped view, no roll).
        double fx = -Math.sin(yaw) * Math.cos(pitch),
                fy = -Math.sin(pitch),
                fz = Math.cos(yaw) * Math.cos(pitch);
        double rx = -Math.cos(yaw), ry = 0, rz = -Math.sin(yaw);
        // up = right x forward. At yaw 0 and pitch 0, right is (-1,0,0), forward is (0,0,1), and
        // up is (0,1,0).
        double ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
        double tanHalf = Math.tan(Math.toRadians(FOV_DEGREES / 2));
        double aspect = (double) width / height;

        for (int py = 0; py < height; py++) {
            // Cancellation is polled every 8 rows; a cancelled frame returns null, not a partial
            // image.
            if ((py & 7) == 0 && cancelled.getAsBoolean()) return null;
            // The +0.5 samples pixel centres, and row 0 maps to the top of the view. Aspect scales
            // only sx, so FOV_DEGREES is the vertical field of view.
            double sy = (1 - 2.0 * (py + 0.5) / height) * tanHalf;
            for (int px = 0; px < width; px++) {
                double sx = (2.0 * (px + 0.5) / width - 1) * tanHalf * aspect;
                double dx = fx + sx * rx + sy * ux, dy = fy + sx * ry + sy * uy, dz = fz + sx * rz + sy * uz;
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Normalising makes t a distance in blocks, which maxDist, fog and absorption rely
                // on.
                pixels[py * width + px] = trace(ex, ey, ez, dx / len, dy / len, dz / len);
            }
        }
        return pixels;
    }

    private int trace(double ox, double oy, double oz, double dx, double dy, double dz) {
        cr = cg = cb = 0;
        trans = 1;

        int cx = (int) Math.floor(ox), cy = (int) Math.floor(oy), cz = (int) Math.floor(oz);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        // A zero direction component gets MAX_VALUE so that axis never wins the min and never
        // steps.
        double tdx = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double tdy = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double tdz = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tmx = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? cx + 1 - ox : ox - cx) * tdx;
        double tmy = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? cy + 1 - oy : oy - cy) * tdy;
        double tmz = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? cz + 1 - oz : oz - cz) * tdz;

        double tEnter = 0;
        int enterLight = w.light(cx, cy, cz);
        // The camera may start underwater.
        boolean inWater = looks[w.id(cx, cy, cz)].waterMedium;
        double waterEnter = 0;
        double waterSurfT = 0;
        int biome = w.biome(cx, cz);
        final int topCell = w.maxSolidY;

        // Bounded step count; the walk also ends past maxDist or once the ray
        // leaves the world's vertical range.
        for (int guard = 0; guard < 2048; guard++) {
            double tExit = Math.min(tmx, Math.min(tmy, tmz));
            int id = w.id(cx, cy, cz);
            BlockLooks.Look l = looks[id];

            int light = w.light(cx, cy, cz);
            // Takes the max per nibble (sky high, block low). Example: 0xF3 and 0x5A give 0xFA.
            int lightIn = maxLight(enterLight, light);

            // Water medium changed between cells.
            if (l.waterMedium != inWater) {
                if (!inWater) {
                    // Entering: in a non-full water cell (kind 2) the surface
                    // sits below the block top unless more water lies above;
                    // a ray passing above it in this cell does not enter yet.
                    boolean match = true;
                    waterSurfT = tEnter;
                    if (l.kind == BlockLooks.KIND_WATER) {
                        double topFrac = looks[w.id(cx, cy + 1, cz)].waterMedium
                                ? 1.0 : 0.8875;
                        double surfY = oy + dy * tEnter;
                        // When the ray is above the lowered surface, it only enters water if it is
                        // descending and crosses the surface plane before leaving this cell.
                        // Otherwise inWater stays false, and the next water cell repeats the test.
                        if (surfY > cy + topFrac) {
                            match = false;
                            if (dy < 0) {
                                double tSurf = (cy + topFrac - oy) / dy;
                                if (tSurf <= tExit) {
                                    waterSurfT = tSurf;
                                    match = true;
                                }
                            }
                        }
                    }
                    if (match) {
                        waterEnter = waterSurfT;
                        biome = w.biome(cx, cz);
                        waterSurface(ox + dx * waterSurfT, oz + dz * waterSurfT,
                                oy + dy * waterSurfT, waterSurfT,
                                maxLight(lightIn, w.light(cx, cy + 1, cz)), biome, dy);
                        inWater = true;
                    }
                } else {
                    // Leaving water: absorb the water column crossed so far.
                    absorb(tEnter - waterEnter, lightIn, biome);
                    inWater = false;
                }
                // Below 2% transmittance the rest is negligible. The pixel is returned without
                // sky.
                if (trans < 0.02f) return pack();
            }

            // Hits only count within the current cell's interval.
            if (l.kind == BlockLooks.KIND_MODEL || l.kind == BlockLooks.KIND_LAVA) {
                double hit = hitBlock(l, cx, cy, cz, ox, oy, oz, dx, dy, dz,
                        tEnter, tExit, lightIn, inWater, waterEnter, biome);
                // The water up to a hit is absorbed there, so leaving the water absorbs only what
                // lies behind it.
                if (inWater && hit >= 0) waterEnter = hit;
                if (trans < 0.02f) return pack();
            }

            // Checked after this cell's hits so the last cell still renders. The walk ends past
            // maxDist, above the highest solid cell when not descending, or below the world floor
            // when not ascending.
            if (tExit > maxDist || (cy > topCell && dy >= 0) || (cy < w.y0 - 1 && dy <= 0)) break;
            // The cell being left becomes the neighbour, so the next cell's light is the
            // nibble-wise max of both.
            enterLight = light;
            tEnter = tExit;
            // Exactly one axis steps per iteration. On a tie the other axis steps next iteration
            // through a zero-length interval.
            if (tmx < tmy && tmx < tmz) {
                cx += stepX;
                tmx += tdx;
            } else if (tmy < tmz) {
                cy += stepY;
                tmy += tdy;
            } else {
                cz += stepZ;
                tmz += tdz;
            }
        }

        // A ray still underwater absorbs up to 48 blocks of water before the sky.
        if (inWater) absorb(Math.min(maxDist, 48f) - waterEnter, enterLight, biome);
        sky(dx, dy, dz);
        return pack();
    }

    private int pack() {
        // Channels are clamped to 0..1 and rounded; the packed result has zero alpha.
        int r = (int) (255 * Math.min(1, Math.max(0, cr)) + 0.5f);
        int g = (int) (255 * Math.min(1, Math.max(0, cg)) + 0.5f);
        int b = (int) (255 * Math.min(1, Math.max(0, cb)) + 0.5f);
        return (r << 16) | (g << 8) | b;
    }

    private static int maxLight(int a, int b) {
        return (Math.max(a & 0xF0, b & 0xF0)) | Math.max(a & 0x0F, b & 0x0F);
    }

    /** Composites a hit color seen at distance {@code t} (fog + blend). */
    private void add(float r, float g, float b, float alpha, double t) {
        float f = fog(t);
        if (f > 0) {
            r = mix(r, horizon[0], f);
            g = mix(g, horizon[1], f);
            b = mix(b, horizon[2], f);
        }
        cr += trans * alpha * r;
        cg += trans * alpha * g;
        cb += trans * alpha * b;
        // Opaque hits (alpha 1) drive transmittance to 0.
        trans *= 1 - alpha;
    }

    private float fog(double t) {
        if (t <= fogStart) return 0;
        // Smoothstep between fogStart and maxDist. Example: maxDist 100 in the overworld gives
        // fogStart 55, and t 77.5 gives f 0.5, blend 0.5.
        float f = (float) ((t - fogStart) / (maxDist - fogStart));
        f = Math.min(1, f);
        return f * f * (3 - 2 * f);
    }

    /** Light factor from a packed (sky, block) light nibble pair. */
    private float bright(int light, float[] tint) {
        return bright(light >>> 4, light & 0xF, tint);
    }

    /**
     * Light factor from separate sky and block light levels (0..15); writes
     * the light colour into {@code tint}.
     */
    private float bright(float skyV, float blockV, float[] tint) {
        // At midnight sky light drops by 11 levels, so 15 becomes 4. Outside the overworld sky
        // light is ignored.
        float skyEff = kind == SceneSource.Kind.OVERWORLD
                ? Math.max(0, skyV - (1 - dayFactor) * 11f) : 0;
        float lv = Math.max(skyEff, blockV);
        float f = lv / 15f;
        // Example: level 7.5 gives f 0.5 and b 0.2. The quartic curve gives 0.59, and the 80%
        // blend gives about 0.51.
        float b = f / (4 - 3 * f); // smooth minecraft brightness curve
        float g = 1 - (1 - b) * (1 - b) * (1 - b) * (1 - b);
        b = mix(b, g, 0.8f);
        b = mix(ambient, 1.0f, b); // nether/end ambient floor
        // Torch colour is used only when block light beats effective sky light by more than half a
        // level.
        if (blockV > skyEff + 0.5f) {
            tint[0] = 1.0f;
            tint[1] = 0.90f;
            tint[2] = 0.72f; // warm torch light
        } else if (kind == SceneSource.Kind.OVERWORLD && dayFactor < 0.5f) {
            tint[0] = 0.82f;
            tint[1] = 0.88f;
            tint[2] = 1.0f; // moonlight
        } else {
            tint[0] = tint[1] = tint[2] = 1;
        }
        // The floor keeps unlit surfaces from going fully black.
        return Math.max(0.025f, b);
    }

    // light colour written by the last bright() call
    private final float[] tint = new float[3];

    /**
     * Sky color for ray direction ({@code dx, dy, dz}): gradient + day/night
     * tone, sunset glow, sun disc toward the actual sun direction and stars at
     * night.
     */
    private void sky(double dx, double dy, double dz) {
        float r, g, b;
        if (kind != SceneSource.Kind.OVERWORLD) {
            float t = (float) Math.max(0, dy);
            r = mix(horizon[0], zenith[0], t);
            g = mix(horizon[1], zenith[1], t);
            b = mix(horizon[2], zenith[2], t);
        } else {
            // Square-root blend toward the zenith; below the horizon the
            // colour is darkened.
            float h = (float) dy;
            // The square root lifts low angles. Example: h 0.25 is already halfway to the zenith
            // colour.
            float vt = h > 0 ? (float) Math.sqrt(h) : 0;
            r = mix(horizon[0], zenith[0], vt);
            g = mix(horizon[1], zenith[1], vt);
            b = mix(horizon[2], zenith[2], vt);
            if (h < 0) {
                // Darkening grows to its 35% maximum at h -0.4.
                float k = Math.min(1, -h * 2.5f) * 0.35f;
                r *= 1 - k;
                g *= 1 - k;
                b *= 1 - k;
            }
            // Sunrise/sunset band around the sun's horizontal direction.
            if (glow > 0) {
                float horiz = (float) Math.max(0, dx * glowX);
                // The band is zero beyond |h| of about 0.45 and on the side facing away from the
                // sun. horiz is squared to narrow it.
                float gk = glow * horiz * horiz * (1 - Math.min(1, Math.abs(h) * 2.2f));
                if (gk > 0) {
                    r = mix(r, 1.0f, gk * 0.75f);
                    g = mix(g, 0.52f, gk * 0.75f);
                    b = mix(b, 0.28f, gk * 0.75f);
                }
            }
            // Stars: a sparse deterministic sprinkle of bright directional dots
            // above the horizon, fading in as the sun goes down.
            if (dayFactor < 0.6f && h > 0.04f) {
                // Directions are quantised to 1/260 cells and hashed, so a given direction always
                // gives the same star. About 3 in 1024 cells light up.
                long hx = (long) Math.floor(dx * 260), hy = (long) Math.floor(dy * 260),
                        hz = (long) Math.floor(dz * 260);
                long hsh = hx * 73856093L ^ hy * 19349663L ^ hz * 83492791L;
                hsh = (hsh ^ (hsh >>> 13)) * 0x5bd1e995L;
                if ((hsh >>> 7 & 0x3FF) < 3) {
                    // Star strength rises from 0 at dayFactor 0.6 to 0.8 at midnight.
                    float k = (0.6f - dayFactor) / 0.6f * 0.8f;
                    r = mix(r, 0.9f, k);
                    g = mix(g, 0.9f, k);
                    b = mix(b, 0.95f, k);
                }
            }
            // Sun disc (warm white) and moon disc (cool white).
            float dot = (float) (dx * sunX + dy * sunY);
            float dz2 = (float) dz, ax = (float) (-dx * sunY + dy * sunX);
            // Square discs: the sun where the ray lies within 0.055 of the sun direction on both
            // perpendicular axes, and the moon opposite it with a 0.04 half-size.
            if (dot > 0.9f && Math.abs(dz2) < 0.055f && Math.abs(ax) < 0.055f) {
                r = 1.0f;
                g = 0.97f;
                b = 0.78f;
            } else if (dot < -0.9f && Math.abs(dz2) < 0.04f && Math.abs(ax) < 0.04f) {
                r = mix(r, 0.86f, 0.9f);
                g = mix(g, 0.88f, 0.9f);
                b = mix(b, 0.96f, 0.9f);
            }
        }
        cr += trans * r;
        cg += trans * g;
        cb += trans * b;
        // The sky is the opaque backdrop, so zero transmittance ends compositing.
        trans = 0;
    }

    /**
     * Composites the water surface at half opacity: the still-water texture
     * tinted with the biome's water colour, dimmed when seen from below.
     */
    private void waterSurface(double hx, double hz, double hy, double t, int light, int biome, double dy) {
        int water = Biomes.water(w.biomes.get(biome));
        float tr = ((water >> 16) & 0xFF) / 255f, tg = ((water >> 8) & 0xFF) / 255f,
                tb = (water & 0xFF) / 255f;

        float r = tr, g = tg, b = tb;
        BlockLooks.Tex wt = waterTex();
        if (wt != null) {
            // The texture repeats once per block at 16 texels.
            float u = (float) ((hx - Math.floor(hx)) * 16.0), v = (float) ((hz - Math.floor(hz)) * 16.0);
            int p = wt.sample(u, v);
            r = ((p >> 16) & 0xFF) / 255f * tr;
            g = ((p >> 8) & 0xFF) / 255f * tg;
            b = (p & 0xFF) / 255f * tb;
        }
        // Looking up from below the surface (dy >= 0) dims it to 60%.
        float br = bright(light, tint) * (dy < 0 ? 1.0f : 0.6f);
        add(Math.min(1, r * 1.15f) * br * tint[0],
                Math.min(1, g * 1.15f) * br * tint[1],
                Math.min(1, b * 1.15f) * br * tint[2], 0.5f, t);
    }

    private BlockLooks.Tex waterTexCache;
    private boolean waterTexLooked;

    private BlockLooks.Tex waterTex() {
        // A null lookup is remembered too, so a missing texture is asked for once and the flat
        // biome colour is used after that.
        if (!waterTexLooked) {
            waterTexLooked = true;
            waterTexCache = book.tex("assets/minecraft/textures/block/water_still.png");
        }
        return waterTexCache;
    }

    /**
     * Beer-Lambert absorption over {@code dist} blocks of water, tinted with
     * the biome's water colour.
     */
    private void absorb(double dist, int lightIn, int biome) {
        if (dist <= 0) return;
        // Example: 10 blocks keep exp(-0.9), about 41% of the light behind.
        float keep = (float) Math.exp(-dist * 0.09); // fraction of light surviving
        int water = Biomes.water(w.biomes.get(biome));
        float br = bright(lightIn, tint) * 0.55f;
        // The absorbed fraction (1 - keep) is replaced by dimmed, blue-weighted water colour.
        float r = ((water >> 16) & 0xFF) / 255f * br * 0.5f;
        float g = ((water >> 8) & 0xFF) / 255f * br * 0.55f;
        float b = (water & 0xFF) / 255f * br * 0.7f;
        float a = 1 - keep;
        cr += trans * a * r;
        cg += trans * a * g;
        cb += trans * a * b;
        trans *= keep;
    }

    /**
     * Casts into a fluid box or cubelet-stack block; composites whatever lies
     * inside [tEnter, tExit]. Returns the distance of the first composited hit
     * in this cell ({@code -1} if none).
     */
    private double hitBlock(BlockLooks.Look l, int cx, int cy, int cz, double ox, double oy, double oz,
            double dx, double dy, double dz, double tEnter, double tExit, int light,
            boolean inWater, double waterEnter, int waterBiome) {
        if (l.kind == BlockLooks.KIND_LAVA) {
            // The fluid top sits at 0.8875 unless the same kind is stacked above.
            double topFrac = looks[w.id(cx, cy + 1, cz)].kind == BlockLooks.KIND_LAVA
                    ? 1.0 : 0.8875;
            double t = boxEntry(ox - cx, oy - cy, oz - cz, dx, dy, dz, 0, 0, 0, 1, topFrac, 1, tEnter, tExit);
            if (t < 0) return -1;
            // sample the fluid texture by surface position (repeats per block)
            double hx = ox + dx * t, hz = oz + dz * t;
            // This colour is used when the look has no fluid texture.
            float r = 1, g = 0.4f, b = 0.05f;
            if (l.fluid != null) {
                int p = l.fluid.sample((float) ((hx - Math.floor(hx)) * 16.0),
                        (float) ((hz - Math.floor(hz)) * 16.0));
                r = ((p >> 16) & 0xFF) / 255f;
                g = ((p >> 8) & 0xFF) / 255f;
                b = (p & 0xFF) / 255f;
            }
            // Water in front of the fluid surface is absorbed before the surface is drawn.
            if (inWater) absorb(t - waterEnter, light, waterBiome);
            add(r, g, b, 1, t);
            return t;
        }

        int n = 0;
        BlockLooks.Part[] parts = l.parts;
        // ray in block-local units (16 per block), centred on the block so
        // the part turns rotate about the block center
        double lox = (ox - cx) * 16 - 8, loy = (oy - cy) * 16 - 8, loz = (oz - cz) * 16 - 8;
        double ldx = dx * 16, ldy = dy * 16, ldz = dz * 16;
        // Collection stops at 60 candidates, within the 64-slot buffers.
        for (int pi = 0; pi < parts.length && n < 60; pi++) {
            BlockLooks.Part p = parts[pi];
            // world -> part space: inverse y turn first, then the inverse x turn
            double[] o = turnBack(lox, loy, loz, p.rx, p.ry);
            double[] d = turnBack(ldx, ldy, ldz, p.rx, p.ry);
            // The +8 moves back to the 0..16 element coordinates.
            double px = o[0] + 8, py = o[1] + 8, pz = o[2] + 8;
            for (int ei = 0; ei < p.elems.length && n < 60; ei++) {
                BlockLooks.Elem e = p.elems[ei];
                // element-local = un-rotate about the pivot (scale-corrected)
                double ex = px, ey = py, ez = pz, edx = d[0], edy = d[1], edz = d[2];
                if (e.rotAxis >= 0) {
                    double[] q = unrotate(e, ex, ey, ez, true);
                    double[] qd = unrotate(e, edx, edy, edz, false);
                    ex = q[0];
                    ey = q[1];
                    ez = q[2];
                    edx = qd[0];
                    edy = qd[1];
                    edz = qd[2];
                }
                double tn = -Double.MAX_VALUE, tf = Double.MAX_VALUE;
                int face = -1;
                boolean miss = false;
                // Slab test: tn is the latest entry and face the side it enters through (0 down, 1
                // up, 2 north, 3 south, 4 west, 5 east).
                for (int a = 0; a < 3 && !miss; a++) {
                    double o1 = a == 0 ? ex : a == 1 ? ey : ez;
                    double d1 = a == 0 ? edx : a == 1 ? edy : edz;
                    double lo = a == 0 ? e.x0 : a == 1 ? e.y0 : e.z0;
                    double hi = a == 0 ? e.x1 : a == 1 ? e.y1 : e.z1;
                    // Parallel axes never set face. A ray parallel to all three axes keeps -1 and
                    // is skipped.
                    if (Math.abs(d1) < 1e-12) {
                        if (o1 < lo || o1 > hi) miss = true; // parallel outside
                        continue;
                    }
                    double t1 = (lo - o1) / d1, t2 = (hi - o1) / d1;
                    int f;
                    if (t1 > t2) {
                        double k = t1;
                        t1 = t2;
                        t2 = k;
                        f = a == 0 ? 5 : a == 1 ? 1 : 3; // entry through +a
                    } else f = a == 0 ? 4 : a == 1 ? 0 : 2; // entry through -a
                    if (t1 > tn) {
                        tn = t1;
                        face = f;
                    }
                    if (t2 < tf) tf = t2;
                }
                // Rejects an entry outside this cell's [tEnter, tExit] (with 1e-6 slack), an entry
                // behind the camera, or an untextured face. A ray starting inside an element
                // therefore never sees that element.
                if (miss || face < 0 || tn > tf || tn < tEnter - 1e-6
                        || tn > tExit + 1e-6 || tn < 0 || e.faces[face] == null) continue;
                candT[n] = (float) tn;
                candPart[n] = pi;
                candElem[n] = ei;
                candFace[n] = face;
                // The hit point is stored in element-local space so sample() can map it to uv.
                candQ[n * 3] = (float) (ex + edx * tn);
                candQ[n * 3 + 1] = (float) (ey + edy * tn);
                candQ[n * 3 + 2] = (float) (ez + edz * tn);
                n++;
            }
        }
        if (n == 0) return -1;
        for (int i = 0; i < n; i++) order[i] = i;
        // stable insertion sort by distance (n is tiny)
        for (int i = 1; i < n; i++) {
            int k = order[i], j = i - 1;
            // The 1e-5 tolerance makes near-ties keep collection order, so coplanar overlays stay
            // grouped in part/element order.
            while (j >= 0 && candT[order[j]] > candT[k] + 1e-5f) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = k;
        }
        double first = -1;
        for (int oi = 0; oi < n; oi++) {
            int c = order[oi];
            float t = candT[c];
            BlockLooks.Part p = parts[candPart[c]];
            int argb = sample(l, p, candElem[c], candFace[c], c, cy, cx, cz);

            // group every candidate at (nearly) the same distance and face and
            // composite them into one texel
            int next = oi + 1;
            // Coplanar candidates with the same face within 1e-4 are merged with over(). Later
            // parts and elements in collection order are painted on top.
            while (next < n && Math.abs(candT[order[next]] - t) < 1e-4f
                    && candFace[order[next]] == candFace[c]) {
                int over = sample(l, parts[candPart[order[next]]], candElem[order[next]],
                        candFace[order[next]], order[next], cy, cx, cz);
                argb = over(argb, over);
                next++;
            }
            int alpha = argb >>> 24;
            // skip near-transparent texels and cut-outs on non-translucent textures
            BlockLooks.Face f = p.elems[candElem[c]].faces[candFace[c]];
            // Skips the whole coplanar group. Setting oi to next - 1 makes the loop increment land
            // on the first candidate after it.
            if (alpha < 20 || (alpha < 128 && !f.tex.translucent)) {
                oi = next - 1;
                continue;
            }
            // Water is absorbed only once, up to the first visible hit. Later hits in the same
            // cell reuse that attenuation.
            if (inWater && first < 0) absorb(t - waterEnter, light, waterBiome);
            if (first < 0) first = t;

            float shade = p.elems[candElem[c]].shade ? shade(candFace[c], p) : 1;
            // smooth light sampled in world space around the turned face;
            // glowing faces ignore world light entirely
            float br;
            if (l.glow) {
                br = 1.0f;
            } else {
                // Light is sampled on the world-facing side after the part turn.
                int wf = turnFace(candFace[c], p.rx, p.ry);
                br = smooth(ox + dx * t, oy + dy * t, oz + dz * t, wf, light);
            }
            // Glowing faces skip smooth(), so tint still holds the previous bright() result and
            // must be reset to white here.
            if (l.glow) tint[1] = tint[2] = tint[0] = 1;
            float r = ((argb >> 16) & 0xFF) / 255f * shade * br * tint[0];
            float g = ((argb >> 8) & 0xFF) / 255f * shade * br * tint[1];
            float b = (argb & 0xFF) / 255f * shade * br * tint[2];
            // Translucent texels keep at least 25% opacity; every other texel is fully opaque.
            float a = f.tex.translucent ? Math.max(0.25f, alpha / 255f) : 1;
            add(r, g, b, a, t);
            if (trans < 0.02f) return first;
            oi = next - 1;
        }
        return first;
    }

    /**
     * Trilinear light/occlusion interpolation half a block out from the hit
     * face: the 8-corner box around that point, each corner weighted by the
     * point's fractional position; opaque corners are pure occluders
     * (excluded from the brightness average, darkening it instead).
     */
    private float smooth(double hx, double hy, double hz, int face, int fallback) {
        double qx = hx, qy = hy, qz = hz;
        switch (face) {
            // Step half a block out along the face normal, then subtract 0.5 so the box corners
            // land on cell centres. Example: a hit on an up face at y 64.0 gives qy 64.0 and fy 0,
            // so only cells at y 64 weigh in. A hit at x 10.3 weights cells 9 and 10 by 0.2 and
            // 0.8.
            case 0 -> qy -= 0.5;
            case 1 -> qy += 0.5;
            case 2 -> qz -= 0.5;
            case 3 -> qz += 0.5;
            case 4 -> qx -= 0.5;
            default -> qx += 0.5;
        }
        qx -= 0.5;
        qy -= 0.5;
        qz -= 0.5; // box corner space: cell i spans [i, i+1)
        int bx = (int) Math.floor(qx), by = (int) Math.floor(qy), bz = (int) Math.floor(qz);
        float fx = (float) (qx - bx), fy = (float) (qy - by), fz = (float) (qz - bz);
        float sky = 0, block = 0, wsum = 0;
        for (int k = 0; k < 8; k++) {
            int x = bx + (k & 1), y = by + ((k >> 1) & 1), z = bz + ((k >> 2) & 1);
            // Opaque corners drop out of wsum, and the lost weight darkens through occl. Example:
            // wsum 0.5 gives occl 0.875; the range is 0.75..1.
            if (opaque[w.id(x, y, z)]) continue;
            float wgt = ((k & 1) == 1 ? fx : 1 - fx) * ((k >> 1 & 1) == 1 ? fy : 1 - fy)
                    * ((k >> 2 & 1) == 1 ? fz : 1 - fz);
            int li = w.light(x, y, z);
            sky += wgt * (li >>> 4);
            block += wgt * (li & 0xF);
            wsum += wgt;
        }
        // fully-occluded corners (point buried in an opaque pocket): fall
        // back to the raw cell light
        if (wsum < 1e-4f) return bright(fallback, tint);
        // With no occluding corners wsum is 1 and occl is 1.
        float occl = 0.75f + 0.25f * Math.min(1, wsum);
        return bright(sky / wsum, block / wsum, tint) * occl;
    }

    /** Texel of a candidate's face at its hit point, with face uv, rotation and tint applied. */
    private int sample(BlockLooks.Look l, BlockLooks.Part p, int ei, int face,
            int c, int by, int bx, int bz) {
        BlockLooks.Elem e = p.elems[ei];
        BlockLooks.Face f = e.faces[face];
        float qx = candQ[c * 3], qy = candQ[c * 3 + 1], qz = candQ[c * 3 + 2];
        float u, v, ru0, ru1, rv0, rv1;
        switch (face) {
            case 0 -> { // down
                u = qx;
                v = 16 - qz;
                ru0 = e.x0;
                ru1 = e.x1;
                rv0 = 16 - e.z1;
                rv1 = 16 - e.z0;
            }
            case 1 -> { // up
                u = qx;
                v = qz;
                ru0 = e.x0;
                ru1 = e.x1;
                rv0 = e.z0;
                rv1 = e.z1;
            }
            case 2 -> { // north (-z); mirrored like the game
                u = 16 - qx;
                v = 16 - qy;
                ru0 = 16 - e.x1;
                ru1 = 16 - e.x0;
                rv0 = 16 - e.y1;
                rv1 = 16 - e.y0;
            }
            case 3 -> { // south (+z)
                u = qx;
                v = 16 - qy;
                ru0 = e.x0;
                ru1 = e.x1;
                rv0 = 16 - e.y1;
                rv1 = 16 - e.y0;
            }
            case 4 -> { // west (-x)
                u = qz;
                v = 16 - qy;
                ru0 = e.z0;
                ru1 = e.z1;
                rv0 = 16 - e.y1;
                rv1 = 16 - e.y0;
            }
            default -> { // east (+x); mirrored like the game
                u = 16 - qz;
                v = 16 - qy;
                ru0 = 16 - e.z1;
                ru1 = 16 - e.z0;
                rv0 = 16 - e.y1;
                rv1 = 16 - e.y0;
            }
        }
        // Without custom uv or rotation, the face coordinates are used directly as texel
        // coordinates.
        if (f.uv != null || f.rotation != 0) {
            // A zero-width face extent maps to the texture middle.
            float s = ru1 - ru0 > 1e-4f ? (u - ru0) / (ru1 - ru0) : 0.5f;
            float tx = rv1 - rv0 > 1e-4f ? (v - rv0) / (rv1 - rv0) : 0.5f;
            // Normalised to 0..3 quarter turns. Example: -90 gives -1, wrapped to 3.
            int rot = f.rotation / 90 % 4;
            if (rot < 0) rot += 4;
            // rotate the quad corners, then re-interpolate
            switch (rot) {
                case 1 -> {
                    float k = s;
                    s = tx;
                    tx = 1 - k;
                }
                case 2 -> {
                    s = 1 - s;
                    tx = 1 - tx;
                }
                case 3 -> {
                    float k = s;
                    s = 1 - tx;
                    tx = k;
                }
                default -> {
                }
            }
            float a0 = f.uv != null ? f.uv[0] : ru0, b0 = f.uv != null ? f.uv[1] : rv0;
            float a1 = f.uv != null ? f.uv[2] : ru1, b1 = f.uv != null ? f.uv[3] : rv1;
            u = a0 + s * (a1 - a0);
            v = b0 + tx * (b1 - b0);
            // Clamped below 16 so the texel index stays within 0..15.
            u = Math.min(15.999f, Math.max(0, u));
            v = Math.min(15.999f, Math.max(0, v));
        }
        int argb = f.tex.sample(u, v);
        if (f.tinted && l.tint != BlockLooks.TINT_NONE) argb = tintPixel(argb, tintColor(l, bx, bz));
        return argb;
    }

    private int tintColor(BlockLooks.Look l, int bx, int bz) {
        String biome = w.biomes.get(w.biome(bx, bz));
        return switch (l.tint) {
            case BlockLooks.TINT_GRASS -> Biomes.grass(biome, book.grassMap);
            case BlockLooks.TINT_FOLIAGE -> Biomes.foliage(biome, book.foliageMap);
            case BlockLooks.TINT_WATER -> Biomes.water(biome);
            case BlockLooks.TINT_FIXED -> l.fixedTint;
            default -> 0xFFFFFF;
        };
    }

    /** Multiplies the pixel's rgb by the tint colour (alpha untouched). */
    private static int tintPixel(int argb, int rgb) {
        // Each channel is scaled by tint/255, so a white tint leaves the texel unchanged.
        int r = ((argb >> 16) & 0xFF) * ((rgb >> 16) & 0xFF) / 255;
        int g = ((argb >> 8) & 0xFF) * ((rgb >> 8) & 0xFF) / 255;
        int b = (argb & 0xFF) * (rgb & 0xFF) / 255;
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Source-over composite of one texel onto the one composited below it. */
    private static int over(int below, int above) {
        int a = above >>> 24;
        // A fully transparent top returns the lower texel; a fully opaque top replaces it.
        if (a == 0) return below;
        if (a == 255) return above;
        int ba = below >>> 24;
        int r = (((above >> 16) & 0xFF) * a + ((below >> 16) & 0xFF) * (255 - a)) / 255;
        int g = (((above >> 8) & 0xFF) * a + ((below >> 8) & 0xFF) * (255 - a)) / 255;
        int b = ((above & 0xFF) * a + (below & 0xFF) * (255 - a)) / 255;
        // The merged alpha is the larger of the two, not their union.
        return (Math.max(a, ba) << 24) | (r << 16) | (g << 8) | b;
    }

    private static float shade(int face, BlockLooks.Part p) {
        int f = turnFace(face, p.rx, p.ry);
        return switch (f) {
            case 0 -> 0.5f; // down
            case 1 -> 1.0f; // up
            case 2, 3 -> 0.8f; // north/south
            default -> 0.6f; // east/west
        };
    }

    /** Inverse of the blockstate turn (x turn first, then the y turn): undoes y, then x. */
    static double[] turnBack(double x, double y, double z, int rx, int ry) {
        // rx and ry count quarter turns. Non-positive counts leave the vector unturned.
        for (int i = 0; i < ry; i++) {
            double t = x; // inverse y turn
            x = z;
            z = -t;
        }
        for (int i = 0; i < rx; i++) {
            double t = y; // inverse x turn
            y = -z;
            z = t;
        }
        return new double[]{x, y, z};
    }

    /** Face index (0 down,1 up,2 n,3 s,4 w,5 e) after the blockstate turn. */
    static int turnFace(int face, int rx, int ry) {
        int x = 0, y = 0, z = 0;
        switch (face) {
            case 0 -> y = -1;
            case 1 -> y = 1;
            case 2 -> z = -1;
            case 3 -> z = 1;
            case 4 -> x = -1;
            default -> x = 1;
        }
        // This is the forward turn (x, then y) that turnBack undoes in reverse order.
        for (int i = 0; i < rx; i++) { // x turn
            int t = y;
            y = z;
            z = -t;
        }
        for (int i = 0; i < ry; i++) { // y turn
            int t = x;
            x = -z;
            z = t;
        }
        // After whole quarter turns exactly one component is non-zero.
        if (y < 0) return 0;
        if (y > 0) return 1;
        if (z < 0) return 2;
        if (z > 0) return 3;
        return x < 0 ? 4 : 5;
    }

    /**
     * Un-rotates an element point/direction into the element's local
     * (unrotated) space: translate to the pivot, divide the two coordinates
     * in the rotation plane by the element's scale, then rotate back about
     * the axis.
     */
    private static double[] unrotate(BlockLooks.Elem e, double x, double y, double z, boolean point) {
        // Only points are shifted to the pivot; directions are rotated but not translated.
        if (point) {
            x -= e.ox;
            y -= e.oy;
            z -= e.oz;
        }
        // Dividing by scale undoes the element's rescale in the rotation plane, so scale must be
        // non-zero.
        double scale = e.scale;
        double c = e.cos, s = e.sin;
        switch (e.rotAxis) {
            case 0 -> {
                y /= scale;
                z /= scale;
                double a = y * c + z * s, b = -y * s + z * c;
                y = a;
                z = b;
            }
            case 2 -> {
                x /= scale;
                y /= scale;
                double a = x * c + y * s, b = -x * s + y * c;
                x = a;
                y = b;
            }
            default -> {
                x /= scale;
                z /= scale;
                // Rotation about y uses the opposite sign pattern to the x and z cases.
                double a = x * c - z * s, b = x * s + z * c;
                x = a;
                z = b;
            }
        }
        if (point) {
            x += e.ox;
            y += e.oy;
            z += e.oz;
        }
        return new double[]{x, y, z};
    }

    /** Entry distance into an AABB, {@code -1} on miss or outside {@code t0..t1}. */
    private static double boxEntry(double ox, double oy, double oz, double dx, double dy, double dz,
            double x0, double y0, double z0, double x1, double y1, double z1, double t0, double t1) {
        double tn = -Double.MAX_VALUE, tf = Double.MAX_VALUE;
        double[] o = {ox, oy, oz}, d = {dx, dy, dz}, lo = {x0, y0, z0}, hi = {x1, y1, z1};
        for (int a = 0; a < 3; a++) {
            if (Math.abs(d[a]) < 1e-12) {
                if (o[a] < lo[a] || o[a] > hi[a]) return -1;
                continue;
            }
            double ta = (lo[a] - o[a]) / d[a], tb = (hi[a] - o[a]) / d[a];
            if (ta > tb) {
                double k = ta;
                ta = tb;
                tb = k;
            }
            tn = Math.max(tn, ta);
            tf = Math.min(tf, tb);
        }
        // Rejects a box exited before t0 or entered after t1. Entry is clamped to t0 for a ray
        // starting inside the box.
        if (tn > tf || tn > t1 + 1e-6 || tf < t0) return -1;
        return Math.max(tn, t0);
    }
    // shared per-cell hit buffers (at most 60 candidates are collected)
    private final float[] candT = new float[64], candQ = new float[64 * 3];
    private final int[] candPart = new int[64], candElem = new int[64], candFace = new int[64];
    private final int[] order = new int[64];
}
