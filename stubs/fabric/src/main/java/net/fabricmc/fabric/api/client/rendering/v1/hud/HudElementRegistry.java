// Stand-in for Fabric API: the HUD elements mods add, drawn in order over the game's own.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " is already registered");
    }

    /** Stand-in: the elements, in drawing order. */
    public static synchronized Iterable<HudElement> elements() { return java.util.List.copyOf(ELEMENTS.values()); }
}
