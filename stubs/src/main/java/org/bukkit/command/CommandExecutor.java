// Stand-in for the Bukkit API's CommandExecutor interface.
package org.bukkit.command;

/**
 * Runs a plugin's command.
 */
public interface CommandExecutor {

    /**
     * @return false to have the command's usage sent to the sender.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
