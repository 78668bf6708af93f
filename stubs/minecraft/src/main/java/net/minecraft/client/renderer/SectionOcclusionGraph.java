// Stand-in for Minecraft: the walk over visible sections outward from the camera's section.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class SectionOcclusionGraph {
    /** One section reached by the walk, and how many steps from the camera's section. */
    public static class Node {
        public final SectionRenderDispatcher.RenderSection section;
        public final int step;

        public Node(SectionRenderDispatcher.RenderSection section, int step) {
            this.section = section;
            this.step = step;
        }
    }

    private final Map<SectionRenderDispatcher.RenderSection, Node> nodes = new HashMap<>();
    private boolean needsUpdate = true;

    public void invalidate() { needsUpdate = true; }

    /** Stand-in: whether the walk must be done again before the next frame. */
    public boolean needsUpdate() { return needsUpdate; }

    /** Stand-in: a fresh walk's nodes replace the old ones. */
    public void replace(Map<SectionRenderDispatcher.RenderSection, Node> walked) {
        nodes.clear();
        nodes.putAll(walked);
        needsUpdate = false;
    }

    public Node getNode(SectionRenderDispatcher.RenderSection section) { return nodes.get(section); }
}
