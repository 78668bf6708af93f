// Stand-in for Minecraft: the player at this client; messages shown to them are printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
    }

    /** A chat line, or the action bar above the hotbar. */
    public void displayClientMessage(Component message, boolean actionBar) {
        minecraft.print((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }
}
