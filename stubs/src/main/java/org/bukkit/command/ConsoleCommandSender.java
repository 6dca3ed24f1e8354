// Stand-in for the Bukkit API's ConsoleCommandSender interface: the server console as a sender.
package org.bukkit.command;

/**
 * The server console as a command sender; it holds every permission.
 */
public interface ConsoleCommandSender extends CommandSender {
}
