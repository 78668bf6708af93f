// Stand-in for Minecraft: a player, with a profile, an inventory and the window they have open.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /** The open window; the inventory window when nothing else is open. */
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) {
        super(profile.id(), level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(profile.name()); }

    /** Drops a stack on the ground in front of the player. */
    public abstract void drop(ItemStack stack, boolean thrown);
}
