// Stand-in for Minecraft: a text colour, either a named legacy colour or a plain RGB value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** A named colour and the same RGB given as a number are different colours, as in chat styles. */
public record TextColor(int value, String name) {
    public static TextColor fromLegacyFormat(ChatFormatting f) { return new TextColor(f.getColor(), f.getName()); }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); }

    public int getValue() { return value; }
}
