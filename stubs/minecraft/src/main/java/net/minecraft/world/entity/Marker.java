// Stand-in for Minecraft: an invisible entity that carries only a place and a rotation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class Marker extends Entity {
    /**
     * The type argument is ignored.
     */
    public Marker(EntityType<?> type, Level level) { super(UUID.randomUUID(), level); }

    @Override
    public Component getName() { return Component.literal("Marker"); }
}
