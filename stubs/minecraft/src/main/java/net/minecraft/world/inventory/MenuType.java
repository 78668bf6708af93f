// Stand-in for Minecraft: the kind of a container window.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>("generic_9x6");
    public static final MenuType<InventoryMenu> INVENTORY = new MenuType<>("inventory");

    private final String name;

    /**
     * Holds only a name, while Minecraft's types also carry a menu factory.
     */
    private MenuType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
