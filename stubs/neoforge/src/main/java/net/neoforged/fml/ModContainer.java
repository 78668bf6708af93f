// Stand-in for NeoForge: a loaded mod, holding its metadata from neoforge.mods.toml; handed to its constructor.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) { this.info = info; }

    public IModInfo getModInfo() { return info; }
}
