// Stand-in for the Bukkit API's CommandMap interface: where the server keeps its commands.
package org.bukkit.command;

import java.util.List;

/**
 * The server's commands by name.
 */
public interface CommandMap {

    /**
     * Registers the command under {@code fallbackPrefix:name}, and under its plain name when that
     * is still free.
     *
     * @return true when it got its plain name.
     */
    boolean register(String fallbackPrefix, Command command);

    /** The command registered under this name (case ignored), or null. */
    Command getCommand(String name);

    /**
     * Runs a command line (a leading slash is ignored) as the sender.
     *
     * @return false when no such command exists.
     */
    boolean dispatch(CommandSender sender, String commandLine);

    /**
     * The completions for a partly typed command line: command names while the first word is
     * typed, then what the command offers for its last argument.
     *
     * @return null when the command is unknown.
     */
    List<String> tabComplete(CommandSender sender, String commandLine);
}
