// Stand-in for Minecraft: an entity with health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = 20f;
    private final java.util.List<net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.ArrayList<>();

    protected LivingEntity(UUID uuid, Level level) { super(uuid, level); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = health; }

    public boolean isDeadOrDying() { return health <= 0; }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return activeEffects; }

    /**
     * Looks only at health; Minecraft also counts a removed entity as not alive.
     */
    @Override
    public boolean isAlive() { return health > 0; }
}
