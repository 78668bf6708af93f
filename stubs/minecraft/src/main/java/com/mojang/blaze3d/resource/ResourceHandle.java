// Stand-in for Minecraft (blaze3d): a frame-graph handle to a resource such as a render target.
package com.mojang.blaze3d.resource;

@FunctionalInterface
public interface ResourceHandle<T> {
    T get();
}
