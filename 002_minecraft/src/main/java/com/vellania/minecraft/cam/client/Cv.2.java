package com.vellania.minecraft.cam.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * The place VellaNia Cam calls into Minecraft's own API.
 */
final class Cv {
    private Cv() {
    }

    // --- the game itself ---

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    static Screen screen() {
        return mc().gui.screen();
    }

    static void setScreen(final Screen s) {
        mc().gui.setScreen(s);
    }

    static void toast(final Toast t) {
        mc().gui.toastManager().addToast(t);
    }

    /** True when the HUD is hidden. */
    static boolean hudHidden() {
        return mc().gui.hud.isHidden();
    }

    static void chat(final Component text) {
        final LocalPlayer p = mc().player;
        // Without a local player there is nowhere to show the message, so it is dropped.
        if (p == null) return;
        p.sendSystemMessage(text);
    }

    static void actionBar(final Component text) {
        final LocalPlayer p = mc().player;
        // Without a local player the overlay message is dropped.
        if (p == null) return;
        p.sendOverlayMessage(text);
    }

    /**
     * Runs a command on the server through the client's connection, so the
     * server's own permission check decides. False when there is no
     * connection.
     */
    static boolean serverCommand(final String command) {
        final ClientPacketListener conn = mc().getConnection();
        if (conn == null) return false;
        conn.sendCommand(command);
        return true;
    }

    // --- identifiers ---

    /** An identifier from a namespace and a path. */
    static Identifier id(final String namespace, final String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** An identifier in vanilla's own "minecraft:" namespace. */
    static Identifier vanillaId(final String path) {
        return Identifier.withDefaultNamespace(path);
    }

    // --- players and levels ---

    /** The player's name. */
    static String profileName(final Player p) {
        return p.getGameProfile().name();
    }

    static String dimensionId(final Level level) {
        return level.dimension().identifier().toString();
    }

    // --- key bindings ---

    /** Creates the key-binding category from its id. */
    static Function<Identifier, KeyMapping.Category> categoryFactory = KeyMapping.Category::register;

    private static KeyMapping.Category category;

    static KeyMapping.Category category() {
        // Built on first use and cached, so both key mappings share one category and the factory
        // runs only once.
        if (category == null) category = categoryFactory.apply(id("gamevoxcam", "main"));
        return category;
    }

    static KeyMapping voiceRangeKey() {
        return new KeyMapping("key.gamevoxcam.voice_range", GLFW.GLFW_KEY_V, category());
    }

    static KeyMapping openKey() {
        return new KeyMapping("key.gamevoxcam.open", GLFW.GLFW_KEY_G, category());
    }

    // --- rendering a HUD overlay ---

    /** Draws text, with or without a shadow. */
    static void text(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int y, final int color, final boolean shadow) {
        g.text(font, s, x, y, color, shadow);
    }

    static void text(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int y, final int color) {
        text(g, font, s, x, y, color, true);
    }

    static void text(final GuiGraphicsExtractor g, final Font font, final FormattedCharSequence s, final int x, final int y, final int color) {
        g.text(font, s, x, y, color, true);
    }

    /** Text centred horizontally on a point. */
    static void centered(final GuiGraphicsExtractor g, final Font font, final String s, final int centerX, final int y, final int color) {
        g.centeredText(font, s, centerX, y, color);
    }

    /** A square icon from a texture, unaltered colours. */
    static void icon(final GuiGraphicsExtractor g, final Identifier tex, final int x, final int y, final int size, final int texSize) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, size, size, texSize, texSize, texSize, texSize);
    }

    /** A GUI sprite drawn at the given size. */
    static void sprite(final GuiGraphicsExtractor g, final Identifier sprite, final int x, final int y, final int w, final int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h);
    }

    // --- the native image ---

    /** A dynamic texture holding {@code img}, labelled {@code label}. */
    static DynamicTexture texture(final String label, final NativeImage img) {
        return new DynamicTexture(() -> label, img);
    }

    // --- an invisible, unmoving entity ---

    /** A marker entity in {@code level}. */
    static Marker marker(final Level level) {
        return new Marker(EntityTypes.MARKER, level);
    }

    // --- the camera ---

    /** Where the viewer's own camera is. */
    static Vec3 cameraPos() {
        return mc().gameRenderer.mainCamera().position();
    }

    // --- frame buffers ---

    /** The game's main frame buffer. */
    static RenderTarget mainTarget() {
        return mc().gameRenderer.mainRenderTarget();
    }

    /** Same size and format as {@code main}. */
    static TextureTarget newTarget(final RenderTarget main) {
        // Sized from the main target when called; a later window resize does not change this
        // target.
        return new TextureTarget("gamevoxcam frozen", main.width, main.height, main.getColorTexture().getFormat(), null);
    }

    /** Copies the colour of {@code from} into {@code to}; {@code main} is not used. */
    static void copy(final RenderTarget from, final RenderTarget to, final RenderTarget main) {
        to.copyColorFrom(from);
    }

    /**
     * Reads {@code main} the way vanilla's screenshots do, asynchronously.
     * {@code done} receives null when reading fails.
     */
    static void read(final RenderTarget main, final Consumer<CamCapture.Raw> done) {
        try {
            // The callback is where the image arrives, so failures are handled here as well as
            // around the call.
            Screenshot.takeScreenshot(main, img -> {
                // The image is closed once its pixels are copied into an int array, so nothing
                // holds it after the callback returns.
                try (NativeImage copy = img) {
                    done.accept(toRaw(img));
                } catch (final RuntimeException e) {
                    // A failure while converting still reaches done, as null, so the caller is
                    // never left waiting.
                    done.accept(null);
                }
            });
        } catch (final RuntimeException e) {
            // A failure before the callback is set up also gives null.
            done.accept(null);
        }
    }

    /** The image's pixels as opaque ARGB, row by row. */
    private static CamCapture.Raw toRaw(final NativeImage img) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        // Row-major: pixel (x, y) is at y * w + x, e.g. with w = 4, (1, 2) is at index 9.
        final int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final int p = img.getPixel(x, y);
                // Alpha is forced to 0xFF and the low 24 bits kept, e.g. 0x00336699 becomes
                // 0xFF336699.
                argb[y * w + x] = 0xFF000000 | (p & 0x00FFFFFF);
            }
        }
        return new CamCapture.Raw(w, h, argb);
    }

    // --- the renderer's own view of the world ---

    /** Always true here. */
    static boolean graphKnown() {
        return true;
    }

    /** Invalidates the renderer's section occlusion graph so it is rebuilt. */
    static void redoGraph(final LevelRenderer lr) {
        lr.sectionOcclusionGraph().invalidate();
    }

    static boolean allRendered(final LevelRenderer lr) {
        return lr.hasRenderedAllSections();
    }

    /** Always true here: there is nothing to read. */
    static boolean sectionBuiltAt(final LevelRenderer lr, final Vec3 pos) {
        return true;
    }

    private static ObjectArrayList<SectionRenderDispatcher.RenderSection> visible(final LevelRenderer lr) {
        return lr.visibleSections();
    }

    /** True when the renderer has no visible sections. */
    static boolean noVanillaSections(final LevelRenderer lr) {
        return visible(lr).isEmpty();
    }

    /**
     * The occlusion graph node of the visible section holding the position,
     * its height clamped to the level, or null when there is none.
     */
    static Object graphNode(final LevelRenderer lr, final Level level, final double x, final double y, final double z) {
        // Positions below or above the level are pulled to the nearest section that can exist. For
        // example, with sections from -4 to 19, y = -100 gives section -7, which becomes -4.
        int sy = SectionPos.posToSectionCoord(y);
        sy = Math.max(level.getMinSectionY(), Math.min(level.getMaxSectionY(), sy));
        // Packed the same way as the sections' own node keys, so it can be compared directly.
        final long want = SectionPos.asLong(SectionPos.posToSectionCoord(x), sy, SectionPos.posToSectionCoord(z));
        // Any runtime error during the lookup means no node, the same as not finding the section.
        try {
            final SectionOcclusionGraph graph = lr.sectionOcclusionGraph();
            // This is a linear scan over all visible sections.
            for (final SectionRenderDispatcher.RenderSection s : visible(lr)) {
                if (s.getSectionNode() == want) {
                    return graph.getNode(s);
                }
            }
            return null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /** A node at step 0 is where the graph walk started. */
    static boolean isGraphStart(final Object node) {
        // Anything that is not a graph node, including null, is not a start.
        return node instanceof SectionOcclusionGraph.Node n && n.step == 0;
    }

    /**
     * False while a visible section is still uncompiled although the columns
     * around it are loaded and lit.
     */
    static boolean allVisibleBuilt(final LevelRenderer lr) {
        for (final SectionRenderDispatcher.RenderSection s : visible(lr)) {
            // An uncompiled section whose neighbouring columns are missing or unlit does not make
            // this false. A section at the edge of the loaded area therefore cannot hold it false
            // forever.
            if (s.sectionMesh.get() == CompiledSectionMesh.UNCOMPILED && neighborsLoaded(s.getSectionNode())) {
                return false;
            }
        }
        return true;
    }

    /** True when the eight columns around the section are fully loaded and have light. */
    private static boolean neighborsLoaded(final long section) {
        final ClientLevel level = mc().level;
        // With no level, no neighbours count as loaded, so uncompiled sections do not make
        // allVisibleBuilt false.
        if (level == null) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The section's own column is skipped, so only the eight around it are checked.
                if (dx == 0 && dz == 0) continue;
                // dy is 0, so only the column matters, not the height.
                final long n = SectionPos.offset(section, dx, 0, dz);
                // The last argument is false, so the lookup does not require the column, and a
                // column that is not there gives null.
                if (level.getChunk(SectionPos.x(n), SectionPos.z(n), ChunkStatus.FULL, false) == null
                    || !level.getLightEngine().lightOnInColumn(SectionPos.getZeroNode(n))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The number of visible sections. */
    static int renderedSections(final LevelRenderer lr) {
        return visible(lr).size();
    }
}
