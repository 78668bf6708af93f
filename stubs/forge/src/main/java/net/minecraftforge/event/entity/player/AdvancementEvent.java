// Stand-in for Forge: advancement events; posted when a player completes an advancement.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Forge also has AdvancementProgressEvent, absent here; only earning an advancement is posted.
 */
public abstract class AdvancementEvent extends PlayerEvent {
    private final AdvancementHolder advancement;

    protected AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    public AdvancementHolder getAdvancement() { return advancement; }

    public static final class AdvancementEarnEvent extends AdvancementEvent {
        public static final EventBus<AdvancementEarnEvent> BUS = new EventBus<>();

        public AdvancementEarnEvent(Player player, AdvancementHolder advancement) { super(player, advancement); }
    }
}
