package com.vellania.minecraft.cam.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SectionOcclusionGraph;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * Thin wrappers over the Minecraft client API used by the rest of the mod.
 */
final class Cv {

	/**
	 * Only static helpers; never instantiated.
	 */
	private Cv() {}

	/**
	 * Looked up on every call, so each wrapper sees the client's current state.
	 */
	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	static Screen screen() {
		return mc().screen;
	}

	static void setScreen(Screen s) {
		mc().setScreen(s);
	}

	static void toast(Toast t) {
		mc().getToastManager().addToast(t);
	}

	/** True when F1 has the HUD off. */
	static boolean hudHidden() {
		return mc().options.hideGui;
	}

	static void chat(Component text) {
		LocalPlayer p = mc().player;
		// Outside a world there is no player and the message is dropped.
		if (p == null) return;
		p.displayClientMessage(text, false);
	}

	static void actionBar(Component text) {
		LocalPlayer p = mc().player;
		if (p == null) return;
		p.displayClientMessage(text, true);
	}

	static boolean serverCommand(String command) {
		ClientPacketListener conn = mc().getConnection();
		// Without a connection nothing is sent and false tells the caller.
		if (conn == null) return false;
		conn.sendCommand(command);
		return true;
	}

	static Identifier id(String namespace, String path) {
		return Identifier.fromNamespaceAndPath(namespace, path);
	}

	static Identifier vanillaId(String path) {
		return Identifier.withDefaultNamespace(path);
	}

	static String profileName(Player p) {
		return p.getGameProfile().name();
	}

	static String dimensionId(net.minecraft.world.level.Level level) {
		return level.dimension().identifier().toString();
	}

	/** Registers the mod's key category; created once, on first use. */
	static java.util.function.Function<Identifier, KeyMapping.Category> categoryFactory =
			KeyMapping.Category::register;
	/**
	 * Cached after the first call, so replacing categoryFactory later has no effect.
	 */
	private static KeyMapping.Category category;

	static KeyMapping.Category category() {
		if (category == null) category = categoryFactory.apply(id("gamevoxcam", "main"));
		return category;
	}

	static KeyMapping voiceRangeKey() {
		// Each call builds a new mapping object.
		return new KeyMapping("key.gamevoxcam.voice_range", GLFW.GLFW_KEY_V, category());
	}

	static KeyMapping openKey() {
		return new KeyMapping("key.gamevoxcam.open", GLFW.GLFW_KEY_G, category());
	}

	// --- GUI drawing -------------------------------------------------------

	static void text(GuiGraphics g, Font font, String s, int x, int y, int color, boolean shadow) {
		g.drawString(font, s, x, y, color, shadow);
	}

	static void text(GuiGraphics g, Font font, String s, int x, int y, int color) {
		text(g, font, s, x, y, color, true);
	}

	static void text(GuiGraphics g, Font font, FormattedCharSequence s, int x, int y, int color) {
		g.drawString(font, s, x, y, color, true);
	}

	static void centered(GuiGraphics g, Font font, String s, int x, int y, int color) {
		g.drawCenteredString(font, s, x, y, color);
	}

	/** A square icon drawn whole from a texture file. */
	static void icon(GuiGraphics g, Identifier tex, int x, int y, int size, int texSize) {
		// The whole texSize square is the source region, scaled into a size-by-size square; for
		// example, a 64-pixel file with size 16 is drawn at 16 by 16.
		g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, size, size, texSize, texSize, texSize, texSize);
	}

	/** A GUI sprite, by its id. */
	static void sprite(GuiGraphics g, Identifier sprite, int x, int y, int w, int h) {
		g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h);
	}

	/** A GPU texture with a label. */
	static DynamicTexture texture(String label, NativeImage img) {
		return new DynamicTexture(() -> label, img);
	}

	/** A throwaway entity carrying nothing but a position. */
	static Marker marker(net.minecraft.world.level.Level level) {
		return new Marker(EntityType.MARKER, level);
	}

	// --- Camera & rendering ------------------------------------------------

	static Vec3 cameraPos() {
		return mc().gameRenderer.getMainCamera().position();
	}

	static RenderTarget mainTarget() {
		return mc().getMainRenderTarget();
	}

	/** An offscreen target the size of the main target. */
	static TextureTarget newTarget(RenderTarget main) {
		// Colour only: the last argument leaves out a depth buffer.
		return new TextureTarget("gamevoxcam frozen", main.width, main.height, false);
	}

	static void copy(RenderTarget from, RenderTarget to, RenderTarget main) {
		// Copies from's full size at mip level 0 to the origin of to, so to must be at least as
		// large as from.
		com.mojang.blaze3d.systems.RenderSystem.getDevice()
				.createCommandEncoder()
				.copyTextureToTexture(from.getColorTexture(), to.getColorTexture(),
						0, 0, 0, 0, 0, from.width, from.height);
	}

	/** GPU to CPU, asynchronously; null is passed on failure. */
	static void read(RenderTarget main, java.util.function.Consumer<CamCapture.Raw> done) {
		// A RuntimeException while taking, converting or in done itself ends in done(null).
		try {
			// The image is closed here once its pixels are copied out.
			Screenshot.takeScreenshot(main, img -> {
				try (NativeImage resource = img) {
					done.accept(toRaw(img));
				} catch (RuntimeException e) {
					done.accept(null);
				}
			});
		} catch (RuntimeException e) {
			done.accept(null);
		}
	}

	private static CamCapture.Raw toRaw(NativeImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// Row-major: pixel (x, y) lands at y * w + x, so (3, 2) in a 10-wide image is index 23.
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Keep the colour bits, force full alpha.
				int p = img.getPixel(x, y);
				argb[y * w + x] = 0xFF000000 | p & 0xFFFFFF;
			}
		}
		return new CamCapture.Raw(w, h, argb);
	}

	// --- Chunk readiness ---------------------------------------------------

	static boolean graphKnown() {
		// Always true.
		return true;
	}

	static void redoGraph(net.minecraft.client.renderer.LevelRenderer lr) {
		// Marks the occlusion graph for a rebuild.
		lr.getSectionOcclusionGraph().invalidate();
	}

	/** True when Minecraft reports every section in render distance as rendered. */
	static boolean allRendered(net.minecraft.client.renderer.LevelRenderer lr) {
		return lr.hasRenderedAllSections();
	}

	/** Always reports the section at the position as built. */
	static boolean sectionBuiltAt(net.minecraft.client.renderer.LevelRenderer lr,
	                              Vec3 pos) {
		return true;
	}

	private static it.unimi.dsi.fastutil.objects
			.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection>
			visible(net.minecraft.client.renderer.LevelRenderer lr) {
		return lr.getVisibleSections();
	}

	/** True when the last cull left no visible sections. */
	static boolean noVanillaSections(net.minecraft.client.renderer.LevelRenderer lr) {
		return visible(lr).isEmpty();
	}

	/** The occlusion graph node of the visible section containing the position
	 *  (height clamped to the level), or null when that section is not among
	 *  the visible ones or the lookup fails. */
	static Object graphNode(net.minecraft.client.renderer.LevelRenderer lr,
	                        net.minecraft.world.level.Level level,
	                        double x, double y, double z) {
		// Only the height is clamped. In a level whose sections run from -4 to 19, y = -70 gives
		// section -5, which becomes -4.
		int sy = net.minecraft.core.SectionPos.posToSectionCoord(y);
		sy = Math.max(level.getMinSectionY(),
				Math.min(level.getMaxSectionY(), sy));
		// Packs the section coordinates the same way as getSectionNode(), so the comparison below
		// matches positions.
		long want = net.minecraft.core.SectionPos.asLong(
				net.minecraft.core.SectionPos.posToSectionCoord(x), sy,
				net.minecraft.core.SectionPos.posToSectionCoord(z));
		// Any failure in the graph lookup gives null, like a missing section.
		try {
			SectionOcclusionGraph g =
					lr.getSectionOcclusionGraph();
			// A linear scan; it grows with the number of visible sections.
			for (var s : visible(lr)) {
				if (s.getSectionNode() == want) return g.getNode(s);
			}
		} catch (RuntimeException ignored) {
		}
		return null;
	}

	/** The node the walk starts from: step 0. */
	static boolean isGraphStart(Object node) {
		// Anything that is not a Node, null included, is false.
		return node instanceof SectionOcclusionGraph.Node n && n.step == 0;
	}

	/**
	 * True when no visible section that has all its neighbours is dirty or
	 * still uncompiled.
	 */
	static boolean allVisibleBuilt(net.minecraft.client.renderer.LevelRenderer lr) {
		// Sections lacking neighbours are skipped, so the edge of the loaded area does not hold
		// this false. With no visible sections it is true.
		for (var s : visible(lr)) {
			if (s.hasAllNeighbors() && (s.isDirty()
					|| s.sectionMesh.get() == net.minecraft.client.renderer.chunk
					.CompiledSectionMesh.UNCOMPILED)) return false;
		}
		return true;
	}

	static int renderedSections(net.minecraft.client.renderer.LevelRenderer lr) {
		return lr.countRenderedSections();
	}
}
