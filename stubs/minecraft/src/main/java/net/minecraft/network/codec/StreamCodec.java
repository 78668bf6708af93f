// Stand-in for Minecraft: reads and writes a value on a byte buffer.
package net.minecraft.network.codec;

import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);

    /** A codec of another type that goes through this one. */
    default <O> StreamCodec<B, O> map(Function<? super V, ? extends O> to, Function<? super O, ? extends V> from) {
        StreamCodec<B, V> self = this;
        return new StreamCodec<>() {
            @Override public O decode(B buffer) { return to.apply(self.decode(buffer)); }
            @Override public void encode(B buffer, O value) { self.encode(buffer, from.apply(value)); }
        };
    }

    /** Writes no bytes and always reads {@code instance}. */
    static <B, V> StreamCodec<B, V> unit(V instance) {
        return new StreamCodec<>() {
            @Override public V decode(B buffer) { return instance; }
            @Override public void encode(B buffer, V value) {
                if (!value.equals(instance)) throw new IllegalStateException("Can't encode '" + value + "', expected '" + instance + "'");
            }
        };
    }
}
