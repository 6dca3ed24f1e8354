// Stand-in for the Bukkit API's PluginCommand: a command a plugin declares in its plugin.yml, run
// by the executor and completed by the tab completer the plugin sets.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin's plugin.yml.
 */
public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Created by the server from the plugin's plugin.yml. */
    public PluginCommand(final String name, final Plugin owner) {
        super(name);
        this.owner = owner;
    }

    /**
     * Hands the command to its executor. A command without one, or of a disabled plugin, does
     * nothing; an executor that answers false has the usage sent to the sender.
     */
    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        // Bukkit throws for a disabled plugin, checks permission, and uses the plugin itself when
        // no executor is set.
        if (executor == null || !owner.isEnabled()) {
            return false;
        }
        final boolean used = executor.onCommand(sender, this, label, args);
        if (!used && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return used;
    }

    /** What the tab completer offers; nothing without one. */
    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        if (completer == null || !owner.isEnabled()) {
            return new ArrayList<>();
        }
        final List<String> offered = completer.onTabComplete(sender, this, alias, args);
        return offered == null ? new ArrayList<String>() : offered;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }
}
