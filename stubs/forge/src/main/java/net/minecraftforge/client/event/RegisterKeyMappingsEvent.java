// Stand-in for Forge: posted on a mod's bus group once, so the mod adds its key bindings to the game's options.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public final class RegisterKeyMappingsEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }

    public static EventBus<RegisterKeyMappingsEvent> getBus(BusGroup group) {
        return group.bus(RegisterKeyMappingsEvent.class);
    }

    public void register(KeyMapping key) { options.keyMappings.add(key); }
}
