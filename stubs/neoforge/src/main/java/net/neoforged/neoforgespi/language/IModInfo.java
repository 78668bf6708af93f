// Stand-in for NeoForge: one mod's metadata from its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import java.net.URL;
import java.util.Optional;

public interface IModInfo {
    String getModId();
    String getDisplayName();
    String getDescription();
    String getVersion();
    Optional<URL> getModURL();
    IConfigurable getConfig();
}
