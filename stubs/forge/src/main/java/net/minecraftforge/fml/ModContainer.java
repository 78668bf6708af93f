// Stand-in for Forge: a loaded mod, holding its metadata from META-INF/mods.toml.
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) { this.info = info; }

    public IModInfo getModInfo() { return info; }
}
