// Stand-in for Minecraft: a named block-state property (e.g. a log's axis).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class Property<T> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    /**
     * Minecraft's Property is abstract and each subclass names its values (an enum uses its
     * serialized name), whereas this stub lowercases toString.
     */
    public String getName(T value) { return String.valueOf(value).toLowerCase(java.util.Locale.ROOT); }

    public Value<T> value(T v) {
        if (!values.contains(v)) throw new IllegalArgumentException(name + " cannot be " + v);
        return new Value<>(this, v);
    }

    /** A property together with one of its values. */
    public record Value<T>(Property<T> property, T value) {
        public String valueName() { return property.getName(value); }
    }
}
