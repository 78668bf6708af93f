// Stand-in for Minecraft: a section mesh once built; UNCOMPILED marks one not built yet.
package net.minecraft.client.renderer.chunk;

public class CompiledSectionMesh implements SectionMesh {
    public static final CompiledSectionMesh UNCOMPILED = new CompiledSectionMesh();
}
