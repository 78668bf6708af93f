// Stand-in for Minecraft: a chat component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override public Style getStyle() { return style; }

    @Override public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style s) { style = s; return this; }

    /**
     * Here the given style replaces the whole current one. In the game, withStyle(Style) merges
     * instead, keeping the current value of every field the given style leaves unset.
     */
    public MutableComponent withStyle(Style s) { style = s; return this; }

    /**
     * Every format is treated as a colour here. The game's applyFormat also handles bold, italic,
     * underline, the other non-colour formats and reset.
     */
    public MutableComponent withStyle(ChatFormatting f) { style = style.withColor(f); return this; }

    public MutableComponent withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }

    public MutableComponent append(Component c) { siblings.add(c); return this; }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && text.equals(m.text) && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, style, siblings); }

    @Override
    public String toString() { return getString(); }
}
