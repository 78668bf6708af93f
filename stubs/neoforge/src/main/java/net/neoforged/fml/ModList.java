// Stand-in for NeoForge: the loaded mods, filled by the launcher from the mods' neoforge.mods.toml files.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static ModList instance = new ModList(List.of(), Map.of());

    private final List<IModInfo> mods;
    private final Map<String, IModFileInfo> files;

    private ModList(List<IModInfo> mods, Map<String, IModFileInfo> files) {
        this.mods = mods;
        this.files = files;
    }

    public static ModList get() { return instance; }

    /** Stand-in only: set by the launcher once it has read the mod files. */
    public static void set(List<IModInfo> mods, Map<String, IModFileInfo> filesById) {
        instance = new ModList(List.copyOf(mods), Map.copyOf(filesById));
    }

    public List<IModInfo> getMods() { return mods; }

    public IModFileInfo getModFileById(String modId) { return files.get(modId); }
}
