// Stand-in for the Fabric loader: what a mod's fabric.mod.json says about it.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;

public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;
    private final String description;
    private final List<Person> authors;
    private final ContactInformation contact;

    public ModMetadata(String id, String name, String version, String description, List<Person> authors,
                       ContactInformation contact) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.description = description;
        this.authors = List.copyOf(authors);
        this.contact = contact;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    /**
     * Each call makes a new Version that gives back the raw string, while Fabric parses it into a
     * version that compares.
     */
    public Version getVersion() { return () -> version; }

    public String getDescription() { return description; }

    public Collection<Person> getAuthors() { return authors; }

    public ContactInformation getContact() { return contact; }
}
