// Stand-in for Minecraft: where a window's slot updates go (the stand-in prints them for the player).
package net.minecraft.world.inventory;

public interface ContainerSynchronizer {
    /**
     * Minecraft's interface has separate slot, carried-item and data methods rather than one text
     * message.
     */
    void send(AbstractContainerMenu menu, String text);
}
