// Stand-in for the Fabric loader: one loaded mod, its metadata and where it was loaded from.
package net.fabricmc.loader.api;

import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;

    public ModContainer(ModMetadata metadata, ModOrigin origin) {
        this.metadata = metadata;
        this.origin = origin;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public ModOrigin getOrigin() {
        return origin;
    }

    /** The mod whose jar holds this one; this loader loads no nested jars, so always empty. */
    public Optional<ModContainer> getContainingMod() {
        return Optional.empty();
    }
}
