// Stand-in for Minecraft: a piece of chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** This text and every sibling's, in order, without styles. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }
}
