// Stand-in for Minecraft: access to the registries (the stand-in has only the built-in ones).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
