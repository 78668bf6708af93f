// Stand-in for Mojang authlib: a profile's properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    /** The properties under a name, empty when there are none. */
    public Collection<Property> get(String name) {
        List<Property> l = byName.get(name);
        return l == null ? List.of() : List.copyOf(l);
    }

    public void put(String name, Property property) {
        byName.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }
}
