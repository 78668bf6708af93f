// Stand-in for Minecraft: what killed or hurt an entity.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class DamageSource {
    private final String msgId;

    public DamageSource(String msgId) { this.msgId = msgId; }

    public String getMsgId() { return msgId; }

    /** "NAME died", or "NAME died (CAUSE)" for a cause other than generic. */
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        String name = victim.getName().getString();
        // Plain text here; Minecraft builds a translatable "death.attack." message from the id.
        return Component.literal("generic".equals(msgId) ? name + " died" : name + " died (" + msgId + ")");
    }
}
