// Stand-in for Minecraft: one light layer of a level, section by section.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    /** The section's light, or null where there is none stored. */
    DataLayer getDataLayerData(SectionPos pos);
}
