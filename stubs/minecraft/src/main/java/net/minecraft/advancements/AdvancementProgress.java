// Stand-in for Minecraft: which criteria of one advancement a player has, and when they got them.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdvancementProgress {
    private final List<String> criteria;
    private final Map<String, Long> obtained = new LinkedHashMap<>();

    public AdvancementProgress(List<String> criteria) { this.criteria = criteria; }

    /**
     * Needs every criterion; Minecraft's requirements can let any one of a group suffice.
     */
    public boolean isDone() { return !criteria.isEmpty() && obtained.keySet().containsAll(criteria); }

    /** True when the criterion is one of this advancement's and was not had before. */
    public boolean grantProgress(String criterion) {
        if (!criteria.contains(criterion) || obtained.containsKey(criterion)) return false;
        obtained.put(criterion, System.currentTimeMillis());
        return true;
    }

    public Map<String, Long> obtained() { return obtained; }
}
