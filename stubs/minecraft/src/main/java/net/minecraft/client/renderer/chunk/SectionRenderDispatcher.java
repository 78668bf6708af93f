// Stand-in for Minecraft: builds chunk sections for drawing; here every section is built at once.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.atomic.AtomicReference;

public class SectionRenderDispatcher {
    /** One 16x16x16 section of the world as the renderer holds it. */
    public static class RenderSection {
        private final long sectionNode;
        private final boolean allNeighbors;
        public final AtomicReference<SectionMesh> sectionMesh =
                new AtomicReference<>(CompiledSectionMesh.UNCOMPILED);

        public RenderSection(long sectionNode, boolean allNeighbors) {
            this.sectionNode = sectionNode;
            this.allNeighbors = allNeighbors;
            // Marks each section built as soon as it is made, where Minecraft builds section
            // meshes later.
            sectionMesh.set(new CompiledSectionMesh());
        }

        /** The section's position packed as SectionPos.asLong does. */
        public long getSectionNode() { return sectionNode; }

        public boolean hasAllNeighbors() { return allNeighbors; }

        /**
         * Always false in this stub, while Minecraft reports sections that wait to be rebuilt.
         */
        public boolean isDirty() { return false; }
    }
}
