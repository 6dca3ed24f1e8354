package eu.mc.sync.bukkit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

/**
 * What the server's command map offers, as text for the Discord command selector: the usages of
 * every command, and the ways to go on from a partly typed command.
 *
 * <p>The command map is reached the way {@link BukkitFlowCommands} reaches it. Both are built on
 * the server thread.
 */
final class BukkitCommandCatalogue {

    /**
     * Only static helpers; never instantiated.
     */
    private BukkitCommandCatalogue() {
    }

    /**
     * One usage per line, without the slash, the first word the command's label: one line per
     * line of the command's usage that starts with the command ({@code /<command> add <player>}),
     * or the bare label when its usage shows none.
     *
     * @param only a label to list that one command's usages; null lists every command.
     * @return the usages, or null when the command map cannot be reached.
     */
    static String of(final Server server, final String only) {
        // A copy, so iterating it cannot disturb the live map. Its keys are already lower case.
        final Map<String, Command> known = knownCommands(server);
        if (known == null) {
            return null;
        }
        // A TreeSet sorts the lines and drops duplicates, e.g. two labels whose usages come out
        // the same.
        final TreeSet<String> lines = new TreeSet<>();
        for (final Map.Entry<String, Command> entry : known.entrySet()) {
            final String label = entry.getKey();
            // "plugin:name" reaches the same command as its plain label, which is listed already.
            if (label.indexOf(':') >= 0 || entry.getValue() == null) {
                continue;
            }
            // The keys are lower case, so the match ignores case. " Gamemode " matches "gamemode".
            if (only != null && !label.equalsIgnoreCase(only.trim())) {
                continue;
            }
            lines.addAll(usages(label, entry.getValue()));
        }
        // "" when nothing matched, e.g. an unknown label; null is kept for an unreachable map.
        return String.join("\n", lines);
    }

    /**
     * Full lines, one per candidate: the complete words of {@code typed} followed by one
     * candidate for the word being typed. Only plain labels are offered for the first word.
     *
     * @return the lines ("" when there is nothing to offer), or null when the command map
     *         cannot be reached.
     */
    static String continuations(final Server server, final String typed) {
        final CommandMap map = commandMap(server);
        if (map == null) {
            return null;
        }
        // Leading slashes go, so "/gamemode cr" and "gamemode cr" complete alike.
        String line = typed == null ? "" : typed;
        while (line.startsWith("/")) {
            line = line.substring(1);
        }
        // Completed as the console would see it, so player-only suggestions may be absent.
        final List<String> offered = map.tabComplete(server.getConsoleSender(), line);
        if (offered == null) {
            return "";
        }
        // Everything up to and including the last space is kept as typed. "gamemode cr" gives
        // "gamemode " plus each candidate, e.g. "gamemode creative". With no space, the candidates
        // are whole labels.
        final int lastSpace = line.lastIndexOf(' ');
        final String complete = lastSpace < 0 ? "" : line.substring(0, lastSpace + 1);
        final TreeSet<String> lines = new TreeSet<>();
        for (final String candidate : offered) {
            if (candidate == null || candidate.isEmpty()) {
                continue;
            }
            // Only the first word is a label, where "plugin:name" would duplicate the plain one.
            // Later words may hold colons, e.g. "minecraft:stone".
            if (lastSpace < 0 && candidate.indexOf(':') >= 0) {
                continue;
            }
            lines.add(complete + candidate);
        }
        return String.join("\n", lines);
    }

    /**
     * The usages of one command under the given label. A usage line counts when its first word
     * is {@code <command>}, the command's name or the label, slash or not; other lines explain.
     */
    static List<String> usages(final String label, final Command command) {
        final List<String> usages = new ArrayList<>();
        final String usage = command.getUsage();
        if (usage != null) {
            // Splits on both "\n" and "\r\n", so a usage from either line ending yields the same
            // lines.
            for (final String raw : usage.split("\r?\n")) {
                String text = raw.trim();
                while (text.startsWith("/")) {
                    text = text.substring(1);
                }
                final int space = text.indexOf(' ');
                final String first = space < 0 ? text : text.substring(0, space);
                // "/<command> add <player>" under label "ban" gives "ban add <player>". "Usage:
                // /ban" does not count, because its first word is "Usage:".
                if ("<command>".equals(first) || first.equalsIgnoreCase(command.getName())
                    || first.equalsIgnoreCase(label)) {
                    usages.add(space < 0 ? label : label + " " + text.substring(space + 1).trim());
                }
            }
        }
        // Every command yields at least one line, even with a null usage or one made only of
        // prose.
        if (usages.isEmpty()) {
            usages.add(label);
        }
        return usages;
    }

    /** The command map's commands by label, copied; null when the map cannot be reached. */
    private static Map<String, Command> knownCommands(final Server server) {
        final CommandMap map = commandMap(server);
        if (map == null) {
            return null;
        }
        // The field may be declared on a superclass of the map's runtime class, so the hierarchy
        // is walked upward until it is found.
        Class<?> type = map.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField("knownCommands");
                field.setAccessible(true);
                final Object value = field.get(map);
                if (!(value instanceof Map)) {
                    return null;
                }
                final Map<String, Command> copy = new LinkedHashMap<>();
                // The map may be synchronized; copying under its lock keeps the copy whole.
                synchronized (value) {
                    for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        if (entry.getValue() instanceof Command) {
                            // Labels differing only in case collapse into one key; the later entry
                            // wins.
                            copy.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT),
                                (Command) entry.getValue());
                        }
                    }
                }
                return copy;
            } catch (final NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (final ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** The server's getCommandMap(), where the implementation has one. */
    private static CommandMap commandMap(final Server server) {
        try {
            // Looked up on the runtime class, so this works whether or not the Server interface
            // declares the method.
            final Method method = server.getClass().getMethod("getCommandMap");
            final Object map = method.invoke(server);
            return map instanceof CommandMap ? (CommandMap) map : null;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
