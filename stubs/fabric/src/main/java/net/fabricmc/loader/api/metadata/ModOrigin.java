// Stand-in for the Fabric loader: the jar or folder a mod was loaded from.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public final class ModOrigin {
    private final List<Path> paths;

    public ModOrigin(List<Path> paths) {
        this.paths = List.copyOf(paths);
    }

    /**
     * Never throws here, unlike Fabric for origins that are not paths.
     */
    public List<Path> getPaths() {
        return paths;
    }
}
