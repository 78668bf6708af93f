// Stand-in for the Fabric loader: the client launcher. Run with the mod jars on the class path;
// --gameDir DIR (default: the current folder) holds config/; --username NAME (default Player).
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
            else if (args[i].equals("--username")) username = args[i + 1];
        }
        Object client = start(gameDir.toAbsolutePath(), username);
        client.getClass().getMethod("runConsole", InputStream.class).invoke(client, System.in);
        System.exit(0);
    }

    /**
     * Loads the game and the mods on the class path in a fresh {@link KnotClassLoader}, runs their client
     * entrypoints and returns the stand-in client ({@code net.minecraft.client.Minecraft}), not started yet.
     */
    public static Object start(Path gameDir, String username) throws Exception {
        KnotClassLoader loader = new KnotClassLoader(classPath());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            return loader.loadClass("net.fabricmc.loader.impl.FabricClientLaunch")
                    .getMethod("launch", Path.class, String.class).invoke(null, gameDir, username);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception x ? x : e;
        }
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) urls[i] = Path.of(parts[i]).toUri().toURL();
        return urls;
    }
}
