// Stand-in for the Bukkit API's Command class: a command in the command map, with the members the
// plugin's own commands use.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/**
 * One command in the command map.
 */
public abstract class Command {

    private final String name;
    private String description = "";
    private String usage;

    /** The map this command is registered in, or null. */
    private CommandMap registeredIn;

    protected Command(final String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /**
     * Runs the command.
     *
     * @param label the name or alias it was called by.
     * @return whether the command was used correctly.
     */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * The completions for the last argument. By default none: a command offers only what it knows.
     */
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        // Bukkit's default offers matching online player names instead.
        return new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(final String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    /** How the command is used, e.g. {@code /<command> add <player>}. */
    public String getUsage() {
        return usage;
    }

    public Command setUsage(final String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    /**
     * Notes the map the command was registered in.
     *
     * @return false when it is already registered in another map.
     */
    public boolean register(final CommandMap map) {
        if (registeredIn != null && registeredIn != map) {
            return false;
        }
        registeredIn = map;
        return true;
    }

    /**
     * Forgets the map the command was registered in. Removing it from the map's entries is the
     * map's business.
     *
     * @return false when it was not registered in that map.
     */
    public boolean unregister(final CommandMap map) {
        // Bukkit answers true here also when the command is registered nowhere.
        if (registeredIn == null || registeredIn != map) {
            return false;
        }
        registeredIn = null;
        return true;
    }

    public boolean isRegistered() {
        return registeredIn != null;
    }

    @Override
    public String toString() {
        return getClass().getName() + "(" + name + ")";
    }
}
