// Stand-in for Minecraft: a player on the server (told messages are printed, prefixed with the name).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        inventoryMenu.setSynchronizer((menu, text) -> tell(text));
    }

    @Override
    public ServerLevel level() { return (ServerLevel) level; }

    public MinecraftServer getServer() { return server; }

    private void tell(String text) { server.print(getGameProfile().name(), text); }

    /** Moves the player, into another level if given. */
    public void teleportTo(ServerLevel to, double x, double y, double z) {
        // Unlike Minecraft, switching levels here only replaces the field: the player is not taken
        // out of the old level or added to the new one, and nothing is sent to a client.
        level = to;
        setPos(x, y, z);
    }

    public boolean hasDisconnected() { return disconnected; }

    /** Stand-in: marks the player as gone (done by the server when they quit). */
    public void disconnect() { disconnected = true; }

    public PlayerAdvancements getAdvancements() { return server.getPlayerAdvancements(this); }

    @Override
    public void sendSystemMessage(Component message) { tell(message.getString()); }

    public void sendSystemMessage(Component message, boolean overlay) {
        tell(overlay ? "[action bar] " + message.getString() : message.getString());
    }

    @Override public boolean acceptsSuccess() { return true; }

    @Override public boolean acceptsFailure() { return true; }

    @Override public boolean shouldInformAdmins() { return true; }

    /** The player as a command source: at their position, owner level when they are an operator. */
    public CommandSourceStack createCommandSourceStack() {
        // Unlike Minecraft, where an operator gets the permission level listed for them in the ops
        // list, any operator here gets the owner level.
        boolean op = server.getPlayerList().isOp(getGameProfile().name());
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), level(),
                op ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL,
                getGameProfile().name(), getName(), server, this);
    }

    /** Opens a window (closing the one open), shows its title and contents. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        tell("opened \"" + provider.getDisplayName().getString() + "\" (" + menu.slots.size() + " slots)");
        menu.setSynchronizer((m, text) -> tell(text));
        containerMenu = menu;
        menu.sendAllDataToRemote();
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open window; what was on the cursor goes back to the inventory. */
    public void closeContainer() {
        AbstractContainerMenu was = containerMenu;
        if (was == inventoryMenu) return;
        containerMenu = inventoryMenu;
        was.removed(this);
        tell("closed the window");
    }

    @Override
    public void drop(ItemStack stack, boolean thrown) {
        // Unlike Minecraft, no item entity is spawned in the level; the drop is only printed.
        if (stack.isEmpty()) return;
        tell("dropped " + AbstractContainerMenu.describe(stack) + " at " + Math.round(getX()) + " "
                + Math.round(getY()) + " " + Math.round(getZ()));
    }
}
