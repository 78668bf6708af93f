// Stand-in for NeoForge: posted on the mod bus once, so mods add their key categories and key bindings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) throw new IllegalArgumentException("Key category " + category.id() + " is already registered");
        categories.add(category);
    }

    public void register(KeyMapping key) { options.keyMappings.add(key); }
}
