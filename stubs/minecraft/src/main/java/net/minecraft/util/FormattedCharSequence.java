// Stand-in for Minecraft: one line of text ready to draw.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** Stand-in: the plain text of the line. */
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
