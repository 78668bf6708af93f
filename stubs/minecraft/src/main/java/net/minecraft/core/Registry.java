// Stand-in for Minecraft: a registry of game objects by id, in registration order, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public <V extends T> V register(Identifier id, V value) {
        ResourceKey<T> k = ResourceKey.create(key, id);
        if (byKey.containsKey(k)) throw new IllegalStateException("Duplicate registration of " + id);
        byKey.put(k, value);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(T value) { return ids.get(value); }

    /**
     * An id that is not registered gives null here; the game's item and block registries are
     * defaulted registries, which give their default entry (air) for an unknown id instead.
     */
    public T getValue(Identifier id) { return byId.get(id); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() { return Collections.unmodifiableMap(byKey).entrySet(); }

    @SafeVarargs
    public final void bind(TagKey<T> tag, T... members) {
        tags.computeIfAbsent(tag, k -> new ArrayList<>()).addAll(List.of(members));
    }

    public List<T> getTagOrEmpty(TagKey<T> tag) { return tags.getOrDefault(tag, List.of()); }
}
