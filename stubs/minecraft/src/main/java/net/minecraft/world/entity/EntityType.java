// Stand-in for Minecraft: a kind of entity, by id.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<Marker> MARKER = new EntityType<>("minecraft:marker");

    private final String id;

    private EntityType(String id) { this.id = id; }

    @Override
    public String toString() { return id; }
}
