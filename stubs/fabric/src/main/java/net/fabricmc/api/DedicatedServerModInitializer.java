// Stand-in for the Fabric loader: the entrypoint a server-side mod names under "server" in fabric.mod.json.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
