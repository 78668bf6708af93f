package com.vellania.minecraft.mojang;

import com.vellania.minecraft.ModInfo;
import com.vellania.minecraft.PlatformBridge;
import com.vellania.minecraft.PlayerInfo;
import com.vellania.minecraft.ServerInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** Mojang Minecraft implementation of {@link PlatformBridge}.
 *  mods() is fed by a loader-supplied supplier. */
public final class MojangBridge implements PlatformBridge {

    private final MinecraftServer server;
    private final String serverName;
    private final String software;
    private final Supplier<List<ModInfo>> mods;

    /**
     * mods is queried again on every mods() call; nothing is cached here.
     */
    public MojangBridge(MinecraftServer server, String serverName, String software, Supplier<List<ModInfo>> mods) {
        this.server = server;
        this.serverName = serverName;
        this.software = software;
        this.mods = mods;
    }

    @Override
    public List<PlayerInfo> onlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Vanilla dimensions become short tokens and others keep their full "ns:path" id. The
            // same value fills both world and zone.
            String dim = dimension(Mc.level(p).dimension());
            // The dimension is reported as both world and zone.
            out.add(new PlayerInfo(p.getUUID().toString(), Mc.name(p), edition(p),
                    dim, dim,
                    p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()));
        }
        return out;
    }

    /** Whether this advancement has a display that announces its completion in chat. */
    public static boolean announced(AdvancementHolder holder) {
        // An advancement with no display never counts as announced.
        return holder.value().display()
                .map(Mc::announces)
                .orElse(false);
    }

    /**
     * Edition from the UUID: a UUID starting "00000000-0000-0000-" marks a Bedrock player,
     * anything else is treated as Java.
     */
    static String edition(ServerPlayer p) {
        // Any UUID with this prefix is reported as Bedrock, even if it belongs to a Java player.
        return p.getUUID().toString().startsWith("00000000-0000-0000-") ? "bedrock" : "java";
    }

    @Override
    public List<ModInfo> mods() {
        return mods.get();
    }

    @Override
    public com.vellania.minecraft.catalog.Catalog catalog() {
        // May be null when the server is not running, the read fails or the 20 s wait runs out.
        return MojangCatalog.snapshot(server);
    }

    @Override
    public Path serverDir() {
        // Absolute and normalized, so relative and ".." segments never reach callers.
        return server.getServerDirectory().toAbsolutePath().normalize();
    }

    @Override
    public String minecraftVersion() {
        return server.getServerVersion();
    }

    @Override
    public ServerInfo serverInfo() {
        // TPS is derived from the mean tick time: it falls below 20 once a tick takes longer than
        // 50 ms and is capped at 20. Flooring the tick time at 50 ms keeps it finite.
        double mspt = server.getAverageTickTimeNanos() / 1_000_000.0;
        // Worked numbers: mspt 62.5 gives 1000/62.5 = 16.0 TPS. mspt 60 gives 16.666…, rounded to
        // 16.67. mspt 30 is floored to 50 and gives 20.0.
        double tps = Math.round(Math.min(20.0, 1000.0 / Math.max(50.0, mspt)) * 100.0) / 100.0;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        // -1 marks an unknown clock: no overworld, or a negative reading.
        long dayTime = overworld == null ? -1 : Math.max(-1, Mc.dayTime(overworld));
        return ServerInfo.withClock(serverName, software, server.getServerVersion(),
                        server.getMaxPlayers(), tps, dayTime)
                .withAddress(server.getPort(), server.getLocalIp());
    }

    @Override
    public Path statsDir() {
        return server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
    }

    @Override
    public Path advancementsDir() {
        return server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR);
    }

    static String dimensionOf(ServerPlayer p) { return dimension(Mc.level(p).dimension()); }

    /** Short dimension token for the vanilla dimensions; other dimensions keep their full id. */
    public static String dimension(ResourceKey<Level> key) {
        String id = Mc.id(key);
        return switch (id) {
            case "minecraft:overworld" -> "overworld";
            case "minecraft:the_nether" -> "nether";
            case "minecraft:the_end" -> "end";
            default -> id;
        };
    }
}
