package com.vellania.minecraft.camrender;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Gathers what a render needs: the blocks around the camera.
 */
public interface SceneSource {

    /**
     * What was gathered for one render.
     *
     * @param dim the dimension
     * @param kind how the dimension is drawn
     * @param minY the world's lowest y
     * @param maxY the world's highest y
     * @param dayTime the world's day time
     * @param chunks the chunks that could be copied; may be empty
     * @param mainThreadNanos what the collection took of the server thread
     * @param ticks over how many ticks that cost was spread
     * @param maxTickNanos the costliest single one of those slices
     */
    record Scene(
        String dim, Kind kind, int minY, int maxY, long dayTime, List<ChunkCopy> chunks, long mainThreadNanos,
        int ticks, long maxTickNanos
    ) {}

    /** Which kind of dimension is drawn. */
    enum Kind {
        /**
         * Only OVERWORLD changes how the world is built: draw() passes kind == OVERWORLD to
         * VoxelWorld.build. Every kind is passed to the Raytracer.
         */
        OVERWORLD,
        NETHER,
        END
    }

    /**
     * Gather the chunks a render needs.
     *
     * @param view the requested render
     * @param chunks the chunks to copy, as {@link SceneSource#pack}ed
     *     coordinates, chosen by {@link CamRenderer#chunksFor}
     * @return the scene, or a failed future if it cannot be gathered
     */
    CompletableFuture<Scene> collect(CamRender view, long[] chunks);

    /** A chunk's {@code cx}/{@code cz} packed into one long. */
    static long pack(int cx, int cz) {
        // cz is masked so that a negative cz doesn't sign-extend over cx. E.g. pack(-1, -2) =
        // 0xFFFFFFFF_FFFFFFFE.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /**
     * The {@code cx} of a packed coordinate.
     *
     * @param packed a coordinate from {@link #pack}
     * @return that coordinate's {@code cx}
     */
    static int cx(long packed) {
        // The arithmetic shift keeps cx's sign, so that value gives -1.
        return (int) (packed >> 32);
    }

    /**
     * The {@code cz} of a packed coordinate.
     *
     * @param packed a coordinate from {@link #pack}
     * @return that coordinate's {@code cz}
     */
    static int cz(long packed) {
        // Narrowing keeps the low 32 bits, so that value gives -2.
        return (int) packed;
    }
}
