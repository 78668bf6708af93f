// Stand-in for Minecraft: GUI drawing; each text, sprite, fill and widget drawn is recorded as one line.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final List<String> drawn = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    /** Stand-in: what was drawn, in order. */
    public List<String> drawn() { return drawn; }

    /**
     * Only the position and text are kept here; the color and shadow are ignored, where Minecraft
     * draws with them.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        drawn.add("text " + x + "," + y + ": " + text);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x, y, color, true);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /**
     * The corners are recorded as given here; Minecraft swaps them when needed, so either order
     * fills the same rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + x1 + "," + y1 + " to " + x2 + "," + y2 + String.format(" #%08X", color));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        drawn.add("image " + x + "," + y + " " + width + "x" + height + ": " + texture);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        drawn.add("sprite " + x + "," + y + " " + width + "x" + height + ": " + sprite);
    }

    /** Stand-in: a widget drawn, with its kind and label. */
    public void widget(String kind, String label, int x, int y, int width, int height) {
        drawn.add(kind + " " + x + "," + y + " " + width + "x" + height + ": [" + label + "]");
    }
}
