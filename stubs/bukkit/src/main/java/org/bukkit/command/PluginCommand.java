// Stand-in for the Bukkit API: a command a plugin declared in plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final String permission;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String usage, String permission, List<String> aliases) {
        super(name);
        this.owner = owner;
        this.usage = usage;
        this.permission = permission;
        this.aliases = aliases;
        this.executor = owner instanceof CommandExecutor e ? e : null;
        this.completer = owner instanceof TabCompleter t ? t : null;
    }

    public Plugin getPlugin() { return owner; }

    public List<String> getAliases() { return aliases; }

    /**
     * Null leaves the command with no executor, so execute returns false; Bukkit falls back to the
     * owning plugin.
     */
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Checks the permission, runs the executor, and shows the usage when it returns false. */
    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // A disabled owner gives false here; Bukkit throws a CommandException.
        if (!owner.isEnabled()) return false;
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return false;
        }
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && usage != null && !usage.isEmpty()) {
            for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
