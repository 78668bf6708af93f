// Stand-in for Minecraft: an advancement (its display, if any, and the criteria completing it).
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display, List<String> criteria) {}
