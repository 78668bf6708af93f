// Stand-in for Minecraft: the client's happenings, handed to the mod loader's launcher (a stand-in-only type).
package net.minecraft.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public interface StandInClientHooks {
    /** End of each client tick. */
    default void tick(Minecraft mc) {}

    /** After the world's main pass of each frame. */
    default void worldRendered(Minecraft mc) {}

    /** HUD drawing of each frame, over the world. */
    default void hud(GuiGraphics graphics, DeltaTracker delta) {}

    /** A screen was opened and laid out. */
    default void screenInit(Minecraft mc, Screen screen, int width, int height) {}

    default void join(ClientPacketListener connection, Minecraft mc) {}

    default void disconnect(ClientPacketListener connection, Minecraft mc) {}

    /** A command typed in chat (no slash); true when a client command took it, else it goes to the server. */
    default boolean command(Minecraft mc, String command) { return false; }

    /** A payload from the server; true when a receiver took it. */
    default boolean payload(Minecraft mc, Identifier channel, FriendlyByteBuf data) { return false; }
}
