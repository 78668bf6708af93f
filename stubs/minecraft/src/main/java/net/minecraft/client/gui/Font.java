// Stand-in for Minecraft: the client font; every character is 6 pixels wide and a line 9 high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Minecraft adds up each glyph's own advance, so its widths vary by character and by style,
     * such as bold.
     */
    public int width(String s) { return s == null ? 0 : s.length() * CHAR_WIDTH; }

    public int width(FormattedCharSequence s) { return width(s.text()); }

    /** The longest start of {@code s} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        return s.substring(0, Math.min(s.length(), Math.max(0, maxWidth / CHAR_WIDTH)));
    }

    /** Word-wrapped lines of at most {@code maxWidth} pixels. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Only spaces break lines here; Minecraft's splitter also breaks the line at each newline.
        for (String word : text.getString().split(" ")) {
            while (word.length() > perLine) {
                if (line.length() > 0) { lines.add(FormattedCharSequence.forward(line.toString())); line.setLength(0); }
                lines.add(FormattedCharSequence.forward(word.substring(0, perLine)));
                word = word.substring(perLine);
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > perLine) {
                lines.add(FormattedCharSequence.forward(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) lines.add(FormattedCharSequence.forward(line.toString()));
        return lines;
    }
}
