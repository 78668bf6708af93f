// Stand-in for Forge: the game's folders, under the folder the launcher runs in.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Forge also has GAMEDIR and MODSDIR; only this one exists here.
     */
    CONFIGDIR("config");

    private static Path gameDir = Path.of(".");
    private final String sub;

    FMLPaths(String sub) { this.sub = sub; }

    public Path get() { return gameDir.resolve(sub); }

    /** Stand-in only: set by the launcher before any mod is constructed. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
}
