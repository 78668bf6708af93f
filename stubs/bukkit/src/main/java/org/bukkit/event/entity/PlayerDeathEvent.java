// Stand-in for the Bukkit API: a player died; the drops may still be changed.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private final String deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.deathMessage = deathMessage;
        this.keepInventory = keepInventory;
    }

    public Player getEntity() { return player; }

    public List<ItemStack> getDrops() { return drops; }

    /**
     * Read-only here; Bukkit also has setDeathMessage.
     */
    public String getDeathMessage() { return deathMessage; }

    public boolean getKeepInventory() { return keepInventory; }

    public void setKeepInventory(boolean keep) { keepInventory = keep; }
}
