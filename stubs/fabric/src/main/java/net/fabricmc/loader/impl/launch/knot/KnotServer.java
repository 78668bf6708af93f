// Stand-in for the Fabric loader: the dedicated-server launcher. Run from the server folder with the mod
// jars on the class path; the folder is the game folder (config/, world/).
package net.fabricmc.loader.impl.launch.knot;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

public final class KnotServer {
    private KnotServer() {}

    public static void main(String[] args) throws Exception {
        // The arguments are ignored and the game folder is always the current one, while Fabric
        // hands the arguments on to the game.
        Object server = start(Path.of("").toAbsolutePath());
        server.getClass().getMethod("runConsole", InputStream.class).invoke(server, System.in);
        System.exit(0);
    }

    /**
     * Loads the game and the mods on the class path in a fresh {@link KnotClassLoader}, applies the mods'
     * mixins, runs their server entrypoints and returns the stand-in server, not started yet.
     */
    public static Object start(Path gameDir) throws Exception {
        KnotClassLoader loader = new KnotClassLoader(classPath());
        Thread.currentThread().setContextClassLoader(loader);
        return loader.loadClass("net.fabricmc.loader.impl.FabricServerLaunch")
                .getMethod("launch", Path.class).invoke(null, gameDir);
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] parts = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[parts.length];
        for (int i = 0; i < parts.length; i++) urls[i] = Path.of(parts[i]).toUri().toURL();
        return urls;
    }
}
