// Stand-in for Forge: what a mod's constructor is handed while it loads.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.forgespi.language.IModInfo;

public final class FMLJavaModLoadingContext {
    private final IModInfo info;
    private final BusGroup modBusGroup = new BusGroup();

    public FMLJavaModLoadingContext(IModInfo info) { this.info = info; }

    /**
     * Each call makes a new container, while Forge returns the mod's one container.
     */
    public ModContainer getContainer() { return new ModContainer(info); }

    /** The mod's own bus group, for mod-bus events such as key and HUD registration. */
    public BusGroup getModBusGroup() { return modBusGroup; }
}
