package com.vellania.minecraft.mojang;

import com.vellania.minecraft.LinkRuntime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Collects terrain around players and hands rendered chunks to the
 * shared {@link LinkRuntime} a few per tick. A bulk render can also be
 * started for a square around a given center.
 */
public final class MojangMap {
    /** Most chunks rendered in one tick. */
    private static final int CHUNKS_PER_TICK = 2;

    /** Biggest bulk render accepted (2 * 24 + 1 = 49 chunks a side). */
    private static final int MAX_BULK_RADIUS = 24;

    /**
     * One chunk to render. key() leaves out the level object, so dimension string d and chunk 3,-2
     * give the key d|3|-2.
     */
    private record Ref(ServerLevel level, String dim, int cx, int cz) {
        String key() {
            return dim + "|" + cx + "|" + cz;
        }
    }

    private final MinecraftServer server;
    private final LinkRuntime runtime;

    /**
     * Player-driven work. Every Ref here has its key in queued, and tick removes that key when it
     * polls the Ref.
     */
    private final ArrayDeque<Ref> todo = new ArrayDeque<>();
    private final Set<String> queued = new HashSet<>();
    /**
     * Maps a key to the time in milliseconds when the runtime last accepted that chunk. A rejected
     * chunk is not recorded, so a later collect can pick it again.
     */
    private final Map<String, Long> rendered = new HashMap<>();
    private final ArrayDeque<Ref> bulk = new ArrayDeque<>();
    /**
     * Starts at 0, so the first tick collects at once.
     */
    private long nextCollect;
    /**
     * Progress of the current bulk run. bulkDone also counts chunks that failed.
     */
    private int bulkTotal;
    private int bulkDone;
    private Consumer<String> bulkTell;

    public MojangMap(final MinecraftServer server, final LinkRuntime runtime) {
        this.server = server;
        this.runtime = runtime;
    }

    /** Renders up to {@value #CHUNKS_PER_TICK} chunks, bulk work first. */
    public void tick() {
        final long now = System.currentTimeMillis();
        if (now >= nextCollect) {
            // The deadline is set before collecting. For example, mapRefreshSeconds 5 gives now +
            // 5000.
            nextCollect = now + runtime.settings().mapRefreshSeconds() * 1000L;
            collect(now);
        }
        int budget = CHUNKS_PER_TICK;
        while (budget > 0 && !bulk.isEmpty()) {
            final Ref ref = bulk.poll();
            bulkDone++;
            try {
                // Unlike getChunkNow, this may load or generate the chunk, as the startBulk
                // message warns.
                final LevelChunk c = ref.level().getChunk(ref.cx(), ref.cz());
                draw(ref, c, now);
            } catch (final RuntimeException ignored) {
                // a chunk that fails to load or render is skipped
            }
            // A failed chunk still uses up budget.
            budget--;
            if (bulk.isEmpty()) {
                tell("Map render finished (" + bulkTotal + " chunks).");
            } else if (bulkDone % Math.max(1, bulkTotal / 4) == 0) {
                tell("Map render " + (100 * bulkDone / bulkTotal) + "%");
            }
        }
        while (budget > 0 && !todo.isEmpty()) {
            final Ref ref = todo.poll();
            queued.remove(ref.key());
            // Player work only draws chunks that are already loaded and never forces a load.
            final LevelChunk c = ref.level().getChunkSource().getChunkNow(ref.cx(), ref.cz());
            if (c == null) {
                continue; // unloaded meanwhile: costs no budget
            }
            draw(ref, c, now);
            budget--;
        }
        // Once there are more than 60000 entries, the whole map is cleared, so every nearby chunk
        // can be rendered again at the next collect.
        if (rendered.size() > 60000) {
            rendered.clear();
        }
    }

    private void collect(final long now) {
        final long minAge = runtime.settings().mapMinRerenderSeconds() * 1000L;
        // Each player gives up to (2r + 1)^2 candidates. For example, r = 8 gives 289.
        final int r = runtime.settings().mapRadiusChunks();
        for (final ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (runtime.privacy() != null && runtime.privacy().isHidden(p.getUUID().toString())) {
                continue; // hidden players do not drive map updates
            }
            final ServerLevel level = Mc.level(p);
            final String dim = MojangBridge.dimension(level.dimension());
            // An arithmetic shift turns block coordinates into chunk coordinates and rounds down
            // for negative values, so block -1 is in chunk -1.
            final int pcx = p.blockPosition().getX() >> 4;
            final int pcz = p.blockPosition().getZ() >> 4;
            final List<Ref> near = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    final Ref ref = new Ref(level, dim, pcx + dx, pcz + dz);
                    final Long last = rendered.get(ref.key());
                    if (last != null && now - last < minAge) {
                        continue;
                    }
                    if (queued.contains(ref.key())) {
                        continue;
                    }
                    if (level.getChunkSource().getChunkNow(ref.cx(), ref.cz()) == null) {
                        continue;
                    }
                    near.add(ref);
                }
            }
            // Nearest first, by squared chunk distance. Lists are appended player by player in the
            // order of the player list.
            near.sort(Comparator.comparingInt(c -> (c.cx() - pcx) * (c.cx() - pcx) + (c.cz() - pcz) * (c.cz() - pcz)));
            for (final Ref ref : near) {
                // add returns false when a nearer player already queued this chunk in the same
                // pass.
                if (queued.add(ref.key())) {
                    todo.add(ref);
                }
            }
        }
    }

    private void draw(final Ref ref, final LevelChunk chunk, final long now) {
        // The north neighbour is used only if it is loaded. Otherwise the renderer gets null and
        // gives that edge row flat shading.
        final LevelChunk north = ref.level().getChunkSource()
                .getChunkNow(ref.cx(), ref.cz() - 1);
        final boolean nether = ref.level().dimension() == Level.NETHER;
        final int[] px = new int[256];
        MojangChunkRenderer.render(ref.level(), chunk, north, nether, px);
        // The time is recorded only when the runtime accepts the image.
        if (runtime.chunk(ref.dim(), ref.cx(), ref.cz(), px)) {
            rendered.put(ref.key(), now);
        }
    }

    // -------------------------------------------------- bulk (command)

    /**
     * Queues a render of the (2 * radius + 1)-chunk square around a
     * center. Returns a one-line answer for the chat.
     */
    public String startBulk(final ServerLevel level, final int centerCx, final int centerCz,
                            final int radius, final Consumer<String> tell) {
        // Only one bulk run can exist at a time.
        if (!bulk.isEmpty()) {
            return "A render is already running (" + bulkDone + " of " + bulkTotal + " chunks).";
        }
        // Clamped to 1..24. A radius of 0 or less gives 9 chunks, and 100 gives 24, which is 2401
        // chunks.
        final int r = Math.max(1, Math.min(radius, MAX_BULK_RADIUS));
        final String dim = MojangBridge.dimension(level.dimension());
        final List<Ref> all = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                all.add(new Ref(level, dim, centerCx + dx, centerCz + dz));
            }
        }
        all.sort(Comparator.comparingInt(c -> (c.cx() - centerCx) * (c.cx() - centerCx)
                + (c.cz() - centerCz) * (c.cz() - centerCz)));
        bulk.addAll(all);
        bulkTotal = all.size();
        bulkDone = 0;
        // Replaces the callback of any earlier run.
        bulkTell = tell;
        // centerCx * 16 is the lowest block X of the center chunk.
        return "Rendering " + bulkTotal + " chunks around " + (centerCx * 16) + ", " + (centerCz * 16)
                + " in " + dim + ". New terrain is generated if needed, so this can take a while.";
    }

    private void tell(final String msg) {
        if (bulkTell != null) {
            bulkTell.accept(msg);
        }
    }
}
