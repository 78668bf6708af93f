// Stand-in for Forge: one mod's metadata from its META-INF/mods.toml.
package net.minecraftforge.forgespi.language;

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
