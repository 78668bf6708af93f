// Stand-in for the Fabric loader: a mod's contact entries (homepage, sources, ...).
package net.fabricmc.loader.api.metadata;

import java.util.Map;
import java.util.Optional;

public final class ContactInformation {
    private final Map<String, String> entries;

    public ContactInformation(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(entries.get(key));
    }
}
