// Stand-in for Minecraft: draws the world into the frame buffer. The visible sections are those within
// two sections of the camera's (built at once), and the picture is a plain sky over a checkered ground.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    /** How many sections around the camera's are drawn, each way. */
    static final int RADIUS = 2;

    private final SectionOcclusionGraph graph = new SectionOcclusionGraph();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visible = new ObjectArrayList<>();
    private long walkedFrom = Long.MIN_VALUE;
    private String paintedView;
    private int[] painted;

    public SectionOcclusionGraph getSectionOcclusionGraph() { return graph; }

    public ObjectArrayList<SectionRenderDispatcher.RenderSection> getVisibleSections() { return visible; }

    /** Sections are built as soon as they are seen, so all are drawn once the walk is done. */
    public boolean hasRenderedAllSections() { return !graph.needsUpdate(); }

    public int countRenderedSections() { return visible.size(); }

    /** Stand-in: drops what was drawn when the level goes. */
    public void setLevel(ClientLevel level) {
        visible.clear();
        graph.invalidate();
        walkedFrom = Long.MIN_VALUE;
    }

    /** Stand-in: one frame: the section walk when the camera changed section or it was invalidated, then the picture. */
    public void renderLevel(Camera camera, ClientLevel level, RenderTarget target) {
        Vec3 p = camera.position();
        int cx = SectionPos.posToSectionCoord(p.x);
        int cy = SectionPos.posToSectionCoord(p.y);
        int cz = SectionPos.posToSectionCoord(p.z);
        long here = SectionPos.asLong(cx, cy, cz);
        if (graph.needsUpdate() || here != walkedFrom) walk(level, cx, cy, cz, here);
        // The picture depends only on the camera and the level, so an unchanged view is copied again.
        String view = level.dimension() + " " + p + " " + camera.yRot() + " " + camera.xRot() + " " + target.width + "x" + target.height;
        if (!view.equals(paintedView)) {
            if (painted == null || painted.length != target.width * target.height) painted = new int[target.width * target.height];
            paint(camera, level, target.width, target.height, painted);
            paintedView = view;
        }
        System.arraycopy(painted, 0, target.getColorTexture().pixels(), 0, painted.length);
    }

    /**
     * The walk reaches a fixed two sections, and only the camera's layer plus one layer above and
     * below it, here; Minecraft's walk reaches out to the render distance option and leaves out
     * sections its occlusion graph finds hidden.
     */
    private void walk(ClientLevel level, int cx, int cy, int cz, long here) {
        visible.clear();
        Map<SectionRenderDispatcher.RenderSection, SectionOcclusionGraph.Node> nodes = new HashMap<>();
        int minY = Math.max(level.getMinSectionY(), cy - 1);
        int maxY = Math.min(level.getMaxSectionY(), cy + 1);
        for (int step = 0; step <= RADIUS + 1; step++) {
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    for (int y = minY; y <= maxY; y++) {
                        int s = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), Math.abs(y - cy));
                        if (s != step) continue;
                        boolean inner = Math.abs(dx) < RADIUS && Math.abs(dz) < RADIUS;
                        var section = new SectionRenderDispatcher.RenderSection(
                                SectionPos.asLong(cx + dx, y, cz + dz), inner);
                        visible.add(section);
                        nodes.put(section, new SectionOcclusionGraph.Node(section, step));
                    }
                }
            }
        }
        graph.replace(nodes);
        walkedFrom = here;
    }

    private static final double TAN_HALF_FOV = Math.tan(Math.toRadians(35));

    private static void paint(Camera camera, ClientLevel level, int w, int h, int[] px) {
        Vec3 p = camera.position();
        double yaw = Math.toRadians(camera.yRot()), pitch = Math.toRadians(camera.xRot());
        double sinY = Math.sin(yaw), cosY = Math.cos(yaw), sinP = Math.sin(pitch), cosP = Math.cos(pitch);
        int sky = level.dimension() == Level.NETHER ? 0xFF3A0E0E : level.dimension() == Level.END ? 0xFF140F1E : 0xFF78A7FF;
        double ground = ClientLevel.GROUND_Y;
        double far = RADIUS * 16 + 16;
        for (int y = 0; y < h; y++) {
            double cyv = -(y - h / 2.0) / (h / 2.0) * TAN_HALF_FOV;
            for (int x = 0; x < w; x++) {
                double cxv = (x - w / 2.0) / (h / 2.0) * TAN_HALF_FOV;
                // Camera space to world: pitch (positive looks down), then yaw (0 faces +z, east on the left).
                double up = cyv * cosP - sinP;
                double fwd = cyv * sinP + cosP;
                double wx = -cosY * cxv - sinY * fwd;
                double wz = -sinY * cxv + cosY * fwd;
                int c;
                if (p.y <= ground) {
                    c = 0xFF202020;
                } else if (up >= 0) {
                    c = sky;
                } else {
                    double t = (p.y - ground) / -up;
                    int bx = (int) Math.floor(p.x + wx * t), bz = (int) Math.floor(p.z + wz * t);
                    boolean water = Math.floorMod(bx, 32) < 6 && Math.floorMod(bz, 32) < 6;
                    c = water ? 0xFF3F76E4 : ((bx + bz) & 1) == 0 ? 0xFF5DA130 : 0xFF4F8A29;
                    double dist = t * Math.sqrt(wx * wx + up * up + wz * wz);
                    c = mix(c, sky, Math.min(1, dist / far));
                }
                px[y * w + x] = c;
            }
        }
    }

    private static int mix(int a, int b, double f) {
        int r = (int) (((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = (int) (((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int bl = (int) ((a & 255) * (1 - f) + (b & 255) * f);
        return 0xFF000000 | r << 16 | g << 8 | bl;
    }
}
