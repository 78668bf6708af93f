package com.vellania.minecraft.cam.client;

import com.vellania.minecraft.cam.CamView;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.function.BiConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures one world view at a time, without changing what the player sees.
 *
 * <p>The player's picture is copied first. The camera is then moved to the view, and while the
 * view is being drawn that copy is put back on screen every frame. Once the view looks finished
 * it is read back, the camera returns to the player, and the copy stays on screen until the
 * player's own view has been redrawn (or a time limit runs out).
 */
final class CamCapture {
    private static final Logger LOG = LoggerFactory.getLogger("VellaNiaCam");

    /**
     * A picture read back from the screen: its size in pixels and its pixels as ARGB ints.
     */
    record Raw(int width, int height, int[] argb) {
    }

    /**
     * Phases run in this order. SNAPSHOT, the end of SETTLE and RETURN advance in
     * afterWorldRender; only MOVE advances in tick.
     */
    private enum Phase {SNAPSHOT, MOVE, SETTLE, RETURN}

    // Frames in a phase before a view may count as drawn, and how many finished-looking frames
    // in a row are needed.
    static final int MIN_FRAMES = 3;
    static final int STABLE_FRAMES = 3;
    /**
     * Used when only section counts can be compared, so more frames are needed before a view
     * counts as drawn.
     */
    static final int MIN_FRAMES_OTHER_RENDERER = 10;

    // Ticks a phase lasts at least, and how long a view may take to draw before it is taken
    // anyway.
    static final int MIN_TICKS = 10;
    /**
     * 3 s; at 1 ms = 1_000_000 ns, 1_500_000_000 below is 1.5 s.
     */
    static final long SETTLE_LIMIT_NANOS = 3_000_000_000L;

    // How long to wait for the player's own view to be redrawn afterwards.
    static final long RETURN_LIMIT_NANOS = 1_500_000_000L;

    // Past this many ticks the capture is given up.
    static final int MAX_TICKS = 300;

    /**
     * At most one capture at a time; null when idle.
     */
    private Active active;

    boolean busy() {
        return active != null;
    }

    /**
     * Ignored without a level or while a capture runs. done is called only when SETTLE reads the
     * view, never for a capture that finish() ends early.
     */
    void start(String name, CamView view, BiConsumer<String, Raw> done) {
        Level level = mc().level;
        if (level == null || active != null) return;
        active = new Active(name, view, done, level, mc().getCameraEntity(), mc().options.getCameraType());
    }

    // Moves the camera to the view once the player's picture has been copied.
    void tick() {
        Active a = active;
        if (a == null) return;
        // ticks counts across all phases, so MAX_TICKS (300, about 15 s at 20 ticks a second)
        // bounds the whole capture.
        if (mc().level != a.level || mc().player == null || ++a.ticks > MAX_TICKS) {
            finish();
            return;
        }
        a.phaseTicks++;

        if (a.phase != Phase.MOVE) {
            return;
        }
        Marker cam = Cv.marker(a.level);
        cam.setPos(a.view.x(), a.view.y(), a.view.z());
        cam.setYRot(a.view.yaw());
        cam.setXRot(a.view.pitch());
        // Old position and rotation equal the new ones, so the frame is not blended from wherever
        // the marker was before.
        cam.setOldPosAndRot();
        // Remembered so the visibility graph can be seen to start again from the new spot.
        a.staleNode = Cv.graphNode(mc().levelRenderer, a.level, a.view.x(), a.view.y(), a.view.z());
        // First person, so the view is drawn from the marker's own eye and not from behind it.
        mc().options.setCameraType(CameraType.FIRST_PERSON);
        mc().setCameraEntity(cam);
        Cv.redoGraph(mc().levelRenderer);
        a.enter(Phase.SETTLE);
    }

    void afterWorldRender() {
        Active a = active;
        if (a == null) return;
        RenderTarget main = Cv.mainTarget();
        switch (a.phase) {
            case SNAPSHOT -> {
                // Keep a copy of what the player is looking at, to show while the view is drawn.
                try {
                    a.frozen = Cv.newTarget(main);
                    // Done after the world is drawn, so the copy holds this frame's picture.
                    Cv.copy(main, a.frozen, main);
                } catch (RuntimeException e) {
                    // Without a copy the capture still goes on; the player then sees the view
                    // while it is drawn.
                    dropFrozen(a);
                }
                // The camera moves on the next tick; until then the copy is shown.
                a.enter(Phase.MOVE);
            }
            case MOVE -> showFrozen(a, main);
            case SETTLE -> {
                a.frames++;
                long waited = System.nanoTime() - a.phaseStart;
                boolean timedOut = waited > SETTLE_LIMIT_NANOS;
                if (!timedOut && !settled(a)) {
                    showFrozen(a, main);
                    return;
                }
                String name = a.name;
                var done = a.done;
                // Read before showFrozen puts the copy over the main target; the other order would
                // read the player's picture.
                Cv.read(main, raw -> done.accept(name, raw));
                LOG.info("View {}: {} after {} frames, {} ms", a.name,
                        timedOut ? "not fully drawn, taken anyway" : "drawn", a.frames,
                        (System.nanoTime() - a.phaseStart) / 1_000_000);
                showFrozen(a, main);

                // Back to the player; their view is watched until it has been redrawn.
                Vec3 back = mc().player == null ? null : mc().player.getEyePosition();
                // Taken before the camera goes back and the graph is redone, as in tick, so RETURN
                // can see the rebuild.
                Object backStale = back == null ? null
                        : Cv.graphNode(mc().levelRenderer, a.level, back.x, back.y, back.z);
                putCameraBack(a);
                Cv.redoGraph(mc().levelRenderer);
                a.enter(Phase.RETURN);
                a.staleNode = backStale;
            }
            case RETURN -> {
                a.frames++;
                boolean back = settled(a);
                // Ends on a redraw or after 1.5 s. finish() then leaves the camera alone because
                // the phase is RETURN.
                if (back || System.nanoTime() - a.phaseStart > RETURN_LIMIT_NANOS) {
                    LOG.info("View {}: player's view {} after {} ms", a.name,
                            back ? "redrawn" : "still redrawing",
                            (System.nanoTime() - a.phaseStart) / 1_000_000);
                    finish();
                } else {
                    showFrozen(a, main);
                }
            }
        }
    }

    // Whether the current camera's view looks fully drawn, for enough frames and ticks in a row.
    // Without a known visibility graph (another renderer), the rendered section count has to stay
    // the same instead.
    private boolean settled(Active a) {
        LevelRenderer lr = mc().levelRenderer;
        boolean complete;
        if (!Cv.allRendered(lr)) {
            complete = false;
        } else if (!Cv.graphKnown()) {
            int rendered = Cv.renderedSections(lr);
            complete = a.frames >= MIN_FRAMES_OTHER_RENDERER
                    && rendered == a.lastCount
                    && Cv.sectionBuiltAt(lr, Cv.cameraPos());
            // lastCount starts at -1, so the first frame compared never matches.
            a.lastCount = rendered;
        } else if (Cv.noVanillaSections(lr)) {
            complete = a.frames >= MIN_FRAMES_OTHER_RENDERER;
        } else {
            complete = a.frames >= MIN_FRAMES
                    && graphFromHere(lr, a.staleNode)
                    && Cv.allVisibleBuilt(lr);
        }
        // Any frame that is not complete starts the run of stable frames again from zero.
        a.stable = complete ? a.stable + 1 : 0;
        // Both are needed: STABLE_FRAMES complete frames in a row and at least MIN_TICKS ticks in
        // this phase.
        return a.stable >= STABLE_FRAMES && a.phaseTicks >= MIN_TICKS;
    }

    // Whether the visibility graph now starts at the camera, and not from the node it had before.
    private boolean graphFromHere(LevelRenderer lr, Object stale) {
        Vec3 pos = Cv.cameraPos();
        Level level = mc().level;
        if (level == null) return false;
        Object node = Cv.graphNode(lr, level, pos.x, pos.y, pos.z);
        return node != null
                && Cv.isGraphStart(node)
                && node != stale;
    }

    // Puts the kept copy of the player's picture back on screen.
    private void showFrozen(Active a, RenderTarget main) {
        TextureTarget f = a.frozen;
        if (f == null) {
            return;
        }
        if (f.width != main.width || f.height != main.height) {
            // The window changed size since the copy was made.
            dropFrozen(a);
            return;
        }
        try {
            Cv.copy(f, main, main);
        } catch (RuntimeException e) {
            dropFrozen(a);
        }
    }

    private static void dropFrozen(Active a) {
        if (a.frozen != null) {
            // Once the copy is dropped, later frames skip it and show the live picture.
            a.frozen.destroyBuffers();
            a.frozen = null;
        }
    }

    private void putCameraBack(Active a) {
        mc().options.setCameraType(a.oldType);
        // Only an old camera that still exists in this level is restored; otherwise the player.
        boolean alive = a.oldCamera != null && a.oldCamera.isAlive()
                && !a.oldCamera.isRemoved() && a.oldCamera.level() == mc().level;
        mc().setCameraEntity(alive ? a.oldCamera : mc().player);
    }

    private void finish() {
        Active a = active;
        active = null;
        if (a == null) return;
        // Only MOVE and SETTLE may have the camera away from the player; SNAPSHOT never moved it,
        // RETURN already put it back.
        if (a.phase == Phase.SETTLE || a.phase == Phase.MOVE) {
            putCameraBack(a);
        }
        dropFrozen(a);
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    // The state of the one capture in progress.
    private static final class Active {
        final String name;
        final CamView view;
        final BiConsumer<String, Raw> done;
        final Level level;
        final Entity oldCamera;
        final CameraType oldType;

        Phase phase = Phase.SNAPSHOT;
        // Copy of the player's picture, shown while the view is drawn.
        TextureTarget frozen;
        long phaseStart;
        int frames, stable;
        int ticks, phaseTicks;
        Object staleNode; // graph node from before the camera moved
        int lastCount = -1;

        Active(String name, CamView view, BiConsumer<String, Raw> done,
               Level level, Entity oldCamera, CameraType oldType) {
            this.name = name;
            this.view = view;
            this.done = done;
            this.level = level;
            this.oldCamera = oldCamera;
            this.oldType = oldType;
        }

        void enter(Phase p) {
            phase = p;
            phaseStart = System.nanoTime();
            // Per-phase counters; ticks keeps counting the whole capture.
            frames = stable = phaseTicks = 0;
        }
    }
}
