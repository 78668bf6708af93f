package com.vellania.minecraft.paper;

import com.vellania.minecraft.ModInfo;
import com.vellania.minecraft.PlatformBridge;
import com.vellania.minecraft.PlayerInfo;
import com.vellania.minecraft.ServerInfo;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Translates the running server into {@link PlatformBridge}'s view.
 */
final class PaperBridge implements PlatformBridge {

    private final String serverName;
    private final FloodgateLookup floodgate = new FloodgateLookup();

    PaperBridge(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public List<PlayerInfo> onlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) out.add(describe(p));
        return out;
    }

    /** Describes one player. */
    PlayerInfo describe(Player p) {
        Location l = p.getLocation();
        // With no world, the world name and dimension are both reported as empty strings.
        World w = l.getWorld();
        return new PlayerInfo(
            p.getUniqueId().toString(),
            p.getName(),
            floodgate.isBedrock(p.getUniqueId()) ? "bedrock" : "java",
            w == null ? "" : w.getName(),
            w == null ? "" : dimension(w),
            l.getX(), l.getY(), l.getZ(),
            l.getYaw(), l.getPitch());
    }

    /**
     * Maps a world to its dimension name: "overworld", "nether" or "end",
     * or the world's key for any other environment.
     */
    static String dimension(World w) {
        return switch (w.getEnvironment()) {
            case NORMAL -> "overworld";
            case NETHER -> "nether";
            case THE_END -> "end";
            // Any other environment is reported by its namespaced key, as "namespace:key".
            default -> w.getKey().toString();
        };
    }

    @Override
    public com.vellania.minecraft.catalog.Catalog catalog() {
        try {
            // On the main thread it reads directly. Scheduling a sync call and then waiting on it
            // from this thread would never finish.
            if (Bukkit.isPrimaryThread()) return PaperCatalog.read();
            // Off the main thread: read it on the main thread and wait for the result.
            org.bukkit.plugin.Plugin me = Bukkit.getPluginManager().getPlugin("VellaNiaLink");
            // null when no plugin is registered under that name.
            if (me == null) return null;
            // Waits at most 20 seconds. A timeout lands in the generic catch: it is logged and
            // null is returned.
            return Bukkit.getScheduler().callSyncMethod(me, PaperCatalog::read)
                .get(20, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            Bukkit.getLogger().warning("[VellaNiaLink] Could not read the items and recipes: " + e);
            return null;
        }
    }

    @Override
    public ServerInfo serverInfo() {
        return ServerInfo.withClock(serverName, Bukkit.getName(), reportedVersion(),
            Bukkit.getMaxPlayers(), tps(), fullDayTime())
            // getIp() is whatever server.properties says, which may be blank (meaning "any address").
            .withAddress(Bukkit.getPort(), Bukkit.getIp());
    }

    /** The game version as reported, also where the version lookup does not recognise it. */
    private static String reportedVersion() {
        // When the version is not recognised, keep the part before the first '-' (dropping a suffix like -R0.1-SNAPSHOT).
        String bukkit = Bukkit.getBukkitVersion();
        String version = com.vellania.minecraft.icons.VanillaAssets.versionOf(bukkit);
        // A version string with no '-' is kept whole.
        if (version == null) version = bukkit.contains("-") ? bukkit.substring(0, bukkit.indexOf('-')) : bukkit;
        return version;
    }

    /**
     * The full time of the first overworld, max'd with -1 so a negative time cannot be reported.
     * The first world in the list is used when it is an overworld; otherwise the first overworld found.
     * Returns -1 when there is no overworld at all.
     */
    static long fullDayTime() {
        try {
            java.util.List<World> worlds = Bukkit.getWorlds();
            // No worlds means -1.
            if (worlds.isEmpty()) return -1L;
            World main = worlds.get(0);
            if (main.getEnvironment() != World.Environment.NORMAL) {
                main = worlds.stream()
                    .filter(w -> w.getEnvironment() == World.Environment.NORMAL)
                    .findFirst()
                    .orElse(null);
            }
            return main == null ? -1L : Math.max(-1L, main.getFullTime());
        } catch (RuntimeException e) {
            return -1L;
        }
    }

    @Override
    public List<ModInfo> mods() {
        List<ModInfo> out = new ArrayList<>();
        // The game itself leads the list.
        out.add(new ModInfo("minecraft", "Minecraft", reportedVersion(),
            "", List.of(), "", "platform"));
        // The server software next.
        out.add(new ModInfo("server", Bukkit.getName(), Bukkit.getVersion(),
            "The server software.", List.of(), "", "platform"));
        for (org.bukkit.plugin.Plugin p : Bukkit.getPluginManager().getPlugins()) {
            org.bukkit.plugin.PluginDescriptionFile d = p.getDescription();
            out.add(new ModInfo(d.getName(), d.getName(), d.getVersion(),
                d.getDescription(), d.getAuthors(), d.getWebsite(), "plugin"));
        }
        return out;
    }

    @Override
    public String minecraftVersion() {
        return com.vellania.minecraft.icons.VanillaAssets.versionOf(Bukkit.getBukkitVersion());
    }

    @Override
    public java.nio.file.Path serverDir() {
        return Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
    }

    /**
     * Paper's 1-minute TPS, rounded to two decimals and capped at 20. {@code getTPS} is not in the
     * base Bukkit API, hence the {@code NoSuchMethodError} catch.
     * @return the 1-minute TPS, or 0 when the server doesn't report it.
     */
    private static double tps() {
        try {
            double[] t = Bukkit.getTPS();
            // Rounded to two decimals and capped: 19.987 becomes 19.99, and 20.03 becomes 20.0.
            return t.length > 0 ? Math.min(20.0, Math.round(t[0] * 100.0) / 100.0) : 0.0;
        } catch (NoSuchMethodError | RuntimeException e) {
            return 0.0;
        }
    }

    /**
     * Floodgate is optional.
     * Resolved once and reflectively so its absence is a quiet "java", never a crash.
     */
    static final class FloodgateLookup {
        private boolean resolved;
        private Object api;
        private java.lang.reflect.Method isFloodgatePlayer;

        boolean isBedrock(java.util.UUID id) {
            if (!resolved) {
                // Set before trying, so a failed lookup is not repeated on every call; api stays
                // null and every player reads as "java".
                resolved = true;
                try {
                    Class<?> c = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                    api = c.getMethod("getInstance").invoke(null);
                    isFloodgatePlayer = c.getMethod("isFloodgatePlayer", java.util.UUID.class);
                } catch (ReflectiveOperationException | LinkageError e) {
                    api = null;
                }
            }
            if (api == null) return false;
            try {
                return (Boolean) isFloodgatePlayer.invoke(api, id);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false; // Floodgate present but erroring: the honest fallback is "java"
            }
        }
    }
}
