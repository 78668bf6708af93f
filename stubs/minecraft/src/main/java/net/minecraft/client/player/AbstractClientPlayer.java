// Stand-in for Minecraft: a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    /**
     * The eye height is fixed at standing height here; Minecraft's follows the pose and is lower
     * when crouching.
     */
    @Override
    public float getEyeHeight() { return 1.62f; }

    @Override
    public void drop(ItemStack stack, boolean thrown) {}
}
