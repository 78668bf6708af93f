// Stand-in for Minecraft: starts the stand-in dedicated server with no mod: java -jar stub-minecraft.jar [SERVER_DIR]
package net.minecraft.server;

import java.nio.file.Path;

public final class Main {
    private Main() {}

    public static void main(String[] args) {
        new MinecraftServer(Path.of(args.length > 0 ? args[0] : "server"), new StandInHooks() {}).runConsole(System.in);
        System.exit(0);
    }
}
