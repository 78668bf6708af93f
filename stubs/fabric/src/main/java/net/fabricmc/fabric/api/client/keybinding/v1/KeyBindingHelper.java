// Stand-in for Fabric API: adds a mod's key binding to the game's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /**
     * Adds straight to the loaded options, which must exist; Fabric API queues bindings until
     * options load.
     */
    public static KeyMapping registerKeyBinding(KeyMapping key) {
        for (KeyMapping k : Minecraft.getInstance().options.keyMappings) {
            if (k.getName().equals(key.getName())) throw new IllegalArgumentException("Key " + key.getName() + " is already registered");
        }
        Minecraft.getInstance().options.keyMappings.add(key);
        return key;
    }
}
