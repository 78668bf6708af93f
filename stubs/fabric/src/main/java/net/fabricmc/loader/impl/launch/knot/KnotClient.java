// Stand-in for the Fabric loader: the client launcher. Run with the mod jars on the class path;
// --gameDir DIR (default: the current folder) holds config/; --username NAME (default Player).
package net.fabricmc.loader.impl.launch.knot;

import java.nio.file.Path;

import net.minecraft.client.StandInClientHooks;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Exception {
        StandInClientHooks.main(args, KnotClient::start);
    }

    /**
     * Loads the game and the mods on the class path in a fresh {@link KnotClassLoader}, runs their client
     * entrypoints and returns the stand-in client ({@code net.minecraft.client.Minecraft}), not started yet.
     */
    public static Object start(Path gameDir, String username) throws Exception {
        return StandInClientHooks.launch(KnotClassLoader::new, "net.fabricmc.loader.impl.FabricClientLaunch",
                gameDir, username);
    }
}
