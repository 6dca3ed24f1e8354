// Stand-in for the Bukkit API's SimpleCommandMap: the server's command map, keeping its commands in
// the knownCommands field that plugins reach by reflection.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * The server's commands, by lower-case name and by {@code prefix:name}.
 *
 * <p>Synchronized: commands are registered from the main thread, but looked up from any thread
 * that completes or lists them.
 */
public class SimpleCommandMap implements CommandMap {

    /** Every command by the names it can be called with. Plugins reach it by reflection. */
    protected final Map<String, Command> knownCommands = Collections.synchronizedMap(
        new LinkedHashMap<String, Command>());

    @Override
    public boolean register(final String fallbackPrefix, final Command command) {
        final String name = command.getName().toLowerCase(Locale.ROOT).trim();
        final String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        synchronized (knownCommands) {
            knownCommands.put(prefix + ":" + name, command);
            command.register(this);
            // The plain name goes to whoever registered it first.
            if (knownCommands.containsKey(name)) {
                return false;
            }
            knownCommands.put(name, command);
            return true;
        }
    }

    @Override
    public Command getCommand(final String name) {
        return name == null ? null : knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(final CommandSender sender, final String commandLine) {
        // Bukkit splits without the -1 limit, so trailing empty words are dropped there.
        final String[] words = words(commandLine);
        if (words.length == 0) {
            return false;
        }
        final Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        // Bukkit passes the label lower-cased.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String commandLine) {
        String line = commandLine == null ? "" : commandLine;
        while (line.startsWith("/")) {
            line = line.substring(1);
        }
        final int space = line.indexOf(' ');
        if (space < 0) {
            // Still typing the command's name.
            final String typed = line.toLowerCase(Locale.ROOT);
            final TreeSet<String> names = new TreeSet<>();
            synchronized (knownCommands) {
                for (final String name : knownCommands.keySet()) {
                    if (name.startsWith(typed)) {
                        names.add(name);
                    }
                }
            }
            // Bukkit puts a slash before each name and leaves out commands the sender lacks
            // permission for.
            return new ArrayList<>(names);
        }
        final Command command = getCommand(line.substring(0, space));
        if (command == null) {
            return null;
        }
        // The last, possibly empty, word is the one being completed.
        final String[] args = line.substring(space + 1).split(" ", -1);
        return command.tabComplete(sender, line.substring(0, space), args);
    }

    /**
     * The command line's words, split at every single space: the arguments keep surplus spaces
     * as empty words, so a command that joins them with spaces gets the exact text back. Only
     * leading blanks and slashes are dropped.
     */
    private static String[] words(final String commandLine) {
        if (commandLine == null) {
            return new String[0];
        }
        int start = 0;
        while (start < commandLine.length()
            && (commandLine.charAt(start) == '/' || Character.isWhitespace(commandLine.charAt(start)))) {
            start++;
        }
        final String line = commandLine.substring(start);
        return line.isEmpty() ? new String[0] : line.split(" ", -1);
    }
}
