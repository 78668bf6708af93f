// Stand-in for the Fabric loader: an author named in fabric.mod.json.
package net.fabricmc.loader.api.metadata;

@FunctionalInterface
public interface Person {
    String getName();
}
