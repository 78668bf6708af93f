// Stand-in for the Bukkit API: the base class of a plugin's main class. The loader hands it the server, plugin.yml, its jar
// and its data folder (plugins/<name>/) before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private Server server;
    private PluginDescriptionFile description;
    private File file;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    final void init(Server server, PluginDescriptionFile description, File file, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.file = file;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = server.pluginLogger(description.getName());
    }

    @Override public final Server getServer() { return server; }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final String getName() { return description.getName(); }

    @Override public final File getDataFolder() { return dataFolder; }

    protected final File getFile() { return file; }

    @Override public final Logger getLogger() { return logger; }

    @Override public final boolean isEnabled() { return enabled; }

    /** Stand-in only: turns the plugin on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (on == enabled) return;
        enabled = on;
        if (on) onEnable();
        else onDisable();
    }

    /** A file packed in the plugin's own jar, or null. */
    public final InputStream getResource(String name) {
        try {
            URL u = loader.findResource(name);
            return u == null ? null : u.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is already there. */
    public void saveDefaultConfig() {
        Path target = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(target)) return;
        try (InputStream in = getResource("config.yml")) {
            // A jar without config.yml is skipped quietly here; Bukkit's saveResource throws
            // IllegalArgumentException in that case.
            if (in == null) return;
            Files.createDirectories(target.getParent());
            Files.copy(in, target);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try {
            // Only the data folder's file is read; Bukkit also sets the jar's config.yml as
            // defaults, so missing keys fall back to it.
            config = FileConfiguration.load(dataFolder.toPath().resolve("config.yml"));
        } catch (IOException | RuntimeException e) {
            logger.severe("Cannot load config.yml: " + e);
            config = new FileConfiguration(null);
        }
    }

    /** The command this plugin declared under that name in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        // The name is looked up as given; Bukkit lowercases it and also tries the form prefixed
        // with the plugin's name.
        PluginCommand c = server.getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
}
