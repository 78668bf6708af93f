// Stand-in for Minecraft: a cube of values (16^3 block states or 4^3 biomes) stored as a palette plus indices.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

public final class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final List<T> palette;
    private final Reference2IntOpenHashMap<T> index;
    /** Palette index per cell; null while the whole cube holds palette entry 0. */
    private short[] data;

    /** A cube {@code size} cells a side, all {@code initial}. */
    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.palette = new ArrayList<>();
        this.index = new Reference2IntOpenHashMap<>();
        index.defaultReturnValue(-1);
        palette.add(initial);
        index.put(initial, 0);
    }

    private PalettedContainer(PalettedContainer<T> from) {
        this.size = from.size;
        this.palette = new ArrayList<>(from.palette);
        this.index = new Reference2IntOpenHashMap<>(from.index);
        index.defaultReturnValue(-1);
        this.data = from.data == null ? null : from.data.clone();
    }

    private int cell(int x, int y, int z) { return (y * size + z) * size + x; }

    @Override
    public T get(int x, int y, int z) {
        return palette.get(data == null ? 0 : data[cell(x, y, z)]);
    }

    /**
     * Entries are only ever added, so the palette keeps values no longer in any cell, whereas
     * Minecraft bit-packs indices and moves to the global palette as it grows.
     */
    public void set(int x, int y, int z, T value) {
        int i = index.getInt(value);
        if (i < 0) {
            i = palette.size();
            palette.add(value);
            index.put(value, i);
        }
        if (data == null) {
            if (i == 0) return;
            data = new short[size * size * size];
        }
        data[cell(x, y, z)] = (short) i;
    }

    public int paletteSize() { return palette.size(); }

    public PalettedContainer<T> copy() { return new PalettedContainer<>(this); }
}
