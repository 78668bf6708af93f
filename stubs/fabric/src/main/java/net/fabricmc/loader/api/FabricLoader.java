// Stand-in for the Fabric loader: the loaded mods and the game's folders, set up by the launcher.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods;

    public FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = List.copyOf(mods);
    }

    public static FabricLoader getInstance() {
        FabricLoader l = instance;
        if (l == null) throw new IllegalStateException("The Fabric loader has not been started");
        return l;
    }

    /** Called once by the launcher. */
    public static void setInstance(FabricLoader loader) {
        instance = loader;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The game's config folder, made if missing. */
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        // Only a mod's own id matches here, while Fabric also finds a mod by an id it lists under
        // "provides".
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }
}
