// Stand-in for the Bukkit API's TabCompleter interface.
package org.bukkit.command;

import java.util.List;

/**
 * Offers completions for a plugin's command.
 */
public interface TabCompleter {

    /**
     * @param args the arguments typed so far; the last one is the one being completed.
     * @return the completions for the last argument, or null for none.
     */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
