// Stand-in for Minecraft: a status effect on a living entity; the stand-in world gives none.
package net.minecraft.world.effect;

/**
 * Empty, unlike Minecraft's, which holds an effect, a duration and an amplifier.
 */
public class MobEffectInstance {}
