// Stand-in for Forge: posted when a living entity dies.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class LivingDeathEvent {
    /**
     * Unlike Forge's, this event cannot be cancelled and has no LivingEvent parent.
     */
    public static final EventBus<LivingDeathEvent> BUS = new EventBus<>();

    private final LivingEntity entity;
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() { return entity; }

    public DamageSource getSource() { return source; }
}
