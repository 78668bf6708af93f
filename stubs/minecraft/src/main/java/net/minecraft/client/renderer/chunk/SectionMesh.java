// Stand-in for Minecraft: the drawable mesh of one chunk section.
package net.minecraft.client.renderer.chunk;

public interface SectionMesh {}
