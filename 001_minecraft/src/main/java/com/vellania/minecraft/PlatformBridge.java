package com.vellania.minecraft;

import com.vellania.minecraft.catalog.Catalog;

import java.nio.file.Path;
import java.util.List;

/** What each platform must expose about its server and players. */
public interface PlatformBridge {
    /**
     * Only these two methods have no default; everything below returns empty or null unless a
     * platform overrides it.
     */
    List<PlayerInfo> onlinePlayers();
    ServerInfo serverInfo();

    /** Installed mods/plugins. Empty when the platform cannot enumerate them. */
    default List<ModInfo> mods() { return List.of(); }

    /** The platform's catalog. Null by default. */
    default Catalog catalog() { return null; }

    /** The server's Minecraft version string. Null by default. */
    default String minecraftVersion() { return null; }

    /** The server's working directory. Null by default. */
    default Path serverDir() { return null; }

    /** Where per-player stats files are written, or null when unavailable. */
    default Path statsDir() { return null; }

    /** Where per-player advancement files are written, or null when unavailable. */
    default Path advancementsDir() { return null; }
}
