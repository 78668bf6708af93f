// Stand-in for Minecraft: a biome (the stand-in's biomes carry nothing but their key).
package net.minecraft.world.level.biome;

public final class Biome {}
