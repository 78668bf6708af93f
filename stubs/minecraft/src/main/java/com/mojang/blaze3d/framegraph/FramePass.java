// Stand-in for Minecraft (blaze3d): one pass of the frame graph; it declares the targets it reads and writes.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

import java.util.ArrayList;
import java.util.List;

public class FramePass {
    private final List<ResourceHandle<?>> writes = new ArrayList<>();

    /** Declares that the pass reads and writes {@code handle}; the handle to use from here on is returned. */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        writes.add(handle);
        return handle;
    }

    /** Stand-in: a pass that writes nothing is left out of the frame, as the graph culls it. */
    public boolean writesAnything() { return !writes.isEmpty(); }
}
