// Stand-in for the Bukkit API: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    File getDataFolder();

    String getName();

    void onEnable();

    void onDisable();
}
