// Stand-in for Forge: a mod's raw metadata entries.
package net.minecraftforge.forgespi.language;

import java.util.Optional;

public interface IConfigurable {
    <T> Optional<T> getConfigElement(String... key);
}
