// Stand-in for the Bukkit API: loads a plugin the way Bukkit does: plugin.yml from the jar, the main class from a class loader
// over the jar, its commands, then the plugin made with its no-argument constructor.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.yaml.snakeyaml.Yaml;

public final class JavaPluginLoader {
    private JavaPluginLoader() {}

    /** Loads (not enables) the plugin in a jar, or in a folder laid out like one. */
    @SuppressWarnings("unchecked")
    public static JavaPlugin load(Server server, Path jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, JavaPluginLoader.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " has no plugin.yml");
        Map<String, Object> map;
        try (InputStream in = yml.openStream()) {
            map = (Map<String, Object>) new Yaml().load(in);
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(map);
        JavaPlugin plugin = Class.forName(desc.getMain(), true, loader).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        // The data folder sits under the world container's plugins folder wherever the jar is;
        // Bukkit puts it beside the jar.
        plugin.init(server, desc, jar.toFile(), server.getWorldContainer().toPath().resolve("plugins").resolve(desc.getName()).toFile(), loader);
        // Commands are registered at load here; Bukkit registers them when the plugin is enabled.
        desc.getCommands().forEach((name, c) -> server.addCommand(new PluginCommand(name, plugin,
                c.get("usage") == null ? null : String.valueOf(c.get("usage")),
                c.get("permission") == null ? null : String.valueOf(c.get("permission")),
                c.get("aliases") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of())));
        server.opOnly().addAll(desc.opPermissions());
        server.getPluginManager().addPlugin(plugin);
        return plugin;
    }
}
