// Stand-in for the Bukkit API: a small world made by a fixed plan. The overworld is flat grass over dirt and
// stone with a pond (sand, water, kelp) around 24,24 and an oak at 6,6; the nether is a netherrack floor
// and roof with a lava lake; the end is one end stone island. Chunks near players and spawn are loaded.
package org.bukkit;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;
import org.bukkit.inventory.ItemStack;

public final class World implements Keyed {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final Server server;
    private final String name;
    private final Environment environment;
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    private final Set<Long> generated = ConcurrentHashMap.newKeySet();
    private volatile long fullTime;
    private volatile String weather = "clear";

    public World(Server server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    public String getName() { return name; }

    public Environment getEnvironment() { return environment; }

    @Override public NamespacedKey getKey() {
        return NamespacedKey.minecraft(switch (environment) {
            case NETHER -> "the_nether";
            case THE_END -> "the_end";
            default -> "overworld";
        });
    }

    public File getWorldFolder() { return server.getWorldContainer().toPath().resolve(name).toFile(); }

    public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }

    public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : environment == Environment.NETHER ? 128 : 256; }

    public long getFullTime() { return fullTime; }

    public long getTime() { return fullTime % 24000; }

    /**
     * Stays within the current day, so it can move the clock backward: full time 30000 with
     * setTime(1000) gives 25000, while CraftBukkit only moves forward, to 49000.
     */
    public void setTime(long time) { fullTime = fullTime - getTime() + time; }

    /** Stand-in only: one tick of the clock. */
    public void tickClock() { fullTime++; }

    /** Stand-in only: "clear", "rain" or "thunder". */
    public String weather() { return weather; }

    public void setWeather(String w) { weather = w; }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, environment == Environment.NORMAL ? 64 : environment == Environment.NETHER ? 41 : 61, 0.5);
    }

    private static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    public boolean isChunkLoaded(int cx, int cz) { return loaded.contains(key(cx, cz)); }

    public Chunk getChunkAt(int cx, int cz) {
        loadChunk(cx, cz);
        return new Chunk(this, cx, cz);
    }

    public void loadChunk(int cx, int cz) {
        loaded.add(key(cx, cz));
        generated.add(key(cx, cz));
    }

    /** Stand-in only: keeps loaded just the chunks within the radius of these block columns. */
    public void keepLoaded(java.util.List<int[]> centres, int radius) {
        Set<Long> keep = new java.util.HashSet<>();
        for (int[] c : centres) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) keep.add(key((c[0] >> 4) + dx, (c[1] >> 4) + dz));
            }
        }
        loaded.retainAll(keep);
        for (long k : keep) loadChunk((int) (k >> 32), (int) k);
    }

    /** Loads the chunk on a later tick of the main thread; without generate, a chunk never made gives null. */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        server.getScheduler().runTask(null, () -> {
            if (!generate && !generated.contains(key(cx, cz))) f.complete(null);
            else f.complete(getChunkAt(cx, cz));
        });
        return f;
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (!blockAt(x, y, z).isAir()) return y;
        }
        return getMinHeight() - 1;
    }

    /**
     * Only prints a line and returns nothing, while Bukkit spawns an item entity and returns it.
     */
    public void dropItem(Location at, ItemStack item) {
        server.print("[" + name + "] dropped " + item + " at " + at.getBlockX() + " " + at.getBlockY() + " " + at.getBlockZ());
    }

    /** Stand-in only: the block at a position, by the world's plan. */
    public Material blockAt(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.AIR;
        switch (environment) {
            case NETHER -> {
                if (y == 0 || y == 127) return Material.BEDROCK;
                int dx = x + 20, dz = z - 10;
                if (y >= 36 && y <= 40 && dx * dx + dz * dz < 64) return Material.LAVA;
                return y <= 40 || y >= 100 ? Material.NETHERRACK : Material.AIR;
            }
            case THE_END -> {
                return y >= 40 && y <= 60 && x * x + z * z < 48 * 48 ? Material.END_STONE : Material.AIR;
            }
            default -> {
                if (y == -64) return Material.BEDROCK;
                int px = x - 24, pz = z - 24, pond = px * px + pz * pz;
                if (pond < 100) {
                    if (y > 63) return Material.AIR;
                    if (y >= 58) return pond < 4 && y <= 61 ? (y == 61 ? Material.KELP : Material.KELP_PLANT)
                            : y == 58 && pond % 5 == 0 ? Material.SEAGRASS : Material.WATER;
                    if (y >= 55) return Material.SAND;
                } else {
                    int tx = x - 6, tz = z - 6;
                    if (tx == 0 && tz == 0 && y >= 64 && y <= 68) return Material.OAK_LOG;
                    if ((y >= 66 && y <= 68 && Math.abs(tx) <= 2 && Math.abs(tz) <= 2)
                            || (y == 69 && Math.abs(tx) <= 1 && Math.abs(tz) <= 1)) return Material.OAK_LEAVES;
                    if (y > 63) return Material.AIR;
                    if (y == 63) return Material.GRASS_BLOCK;
                    if (y >= 60) return Material.DIRT;
                }
                return y < 40 && ((x * 31 + z * 17 + y * 7) & 63) == 0 ? Material.IRON_ORE : Material.STONE;
            }
        }
    }

    /** Stand-in only: the biome of a column. */
    public Biome biomeAt(int x, int z) {
        return switch (environment) {
            case NETHER -> Biome.NETHER_WASTES;
            case THE_END -> Biome.THE_END;
            default -> (x - 24) * (x - 24) + (z - 24) * (z - 24) < 100 ? Biome.RIVER : Biome.PLAINS;
        };
    }
}
