// Stand-in for Minecraft: a typed key naming an entry of a registry (dimensions, items, biomes, recipes).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /** Keys are interned, so the same registry and id give the same object. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry.identifier + " / " + id,
                k -> new ResourceKey<>(registry.identifier, id));
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier id) {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<net.minecraft.core.Registry<T>>) KEYS.computeIfAbsent(root + " / " + id,
                k -> new ResourceKey<>(root, id));
    }

    public Identifier identifier() { return identifier; }

    public Identifier registry() { return registry; }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
