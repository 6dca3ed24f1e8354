/*
 * Stand-in for a Paper/Spigot server: the few vanilla commands MC-Sync uses (whitelist,
 * tellraw, say). Part of the plain stand-in server that loads the MC-Sync plugin jar; not a
 * Minecraft server.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * whitelist add|remove|list, tellraw with {@code @a} and {@code @a[name=!X,...]}, and say. Each
 * needs its {@code minecraft.command.<name>} permission, which only operators hold.
 */
final class VanillaCommands {

    static final String WHITELIST_FILE = "whitelist.json";

    private static final String NO_PERMISSION = "I'm sorry, but you do not have permission to perform"
        + " this command. Please contact the server administrators if you believe that this is in error.";

    private VanillaCommands() {
    }

    /** Registers the commands under their names and as {@code minecraft:<name>}. */
    static void registerAll(final CommandMap map, final StandInServer server) {
        map.register("minecraft", new Whitelist(server));
        map.register("minecraft", new Tellraw(server));
        map.register("minecraft", new Say(server));
    }

    /** The given names that start with what is being typed (case ignored). */
    private static List<String> matching(final String typed, final List<String> candidates) {
        final List<String> matches = new ArrayList<>();
        for (final String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /** A vanilla command: refused without its permission. */
    private abstract static class Vanilla extends Command {

        final StandInServer server;

        Vanilla(final String name, final String usage, final StandInServer server) {
            super(name);
            this.server = server;
            setUsage(usage);
        }

        @Override
        public final boolean execute(final CommandSender sender, final String label, final String[] args) {
            if (!sender.hasPermission("minecraft.command." + getName())) {
                sender.sendMessage("\u00A7c" + NO_PERMISSION);
                return true;
            }
            return run(sender, args);
        }

        abstract boolean run(CommandSender sender, String[] args);

        /** The usage as a sender reads it: the command's name filled in, one line. */
        final String usage() {
            return getUsage().replace("<command>", getName()).replace("\n", " | ");
        }

        @Override
        public final List<String> tabComplete(final CommandSender sender, final String alias,
            final String[] args) {
            if (!sender.hasPermission("minecraft.command." + getName())) {
                return new ArrayList<>();
            }
            return complete(args);
        }

        abstract List<String> complete(String[] args);
    }

    /** whitelist add|remove &lt;player&gt;, whitelist list; kept in whitelist.json. */
    private static final class Whitelist extends Vanilla {

        Whitelist(final StandInServer server) {
            super("whitelist", "/<command> add <player>\n/<command> remove <player>\n/<command> list", server);
            setDescription("Manages the server whitelist");
        }

        @Override
        boolean run(final CommandSender sender, final String[] args) {
            final String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            if ("list".equals(sub) && args.length == 1) {
                final List<String> names = new ArrayList<>(server.files().read(WHITELIST_FILE).values());
                sender.sendMessage(names.isEmpty() ? "There are no whitelisted players"
                    : "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names));
                return true;
            }
            if (("add".equals(sub) || "remove".equals(sub)) && args.length == 2) {
                final String name = server.knownName(args[1]);
                if ("add".equals(sub)) {
                    sender.sendMessage(server.files().add(WHITELIST_FILE, name)
                        ? "Added " + name + " to the whitelist" : "Player is already whitelisted");
                } else {
                    sender.sendMessage(server.files().remove(WHITELIST_FILE, name)
                        ? "Removed " + name + " from the whitelist" : "Player is not whitelisted");
                }
                return true;
            }
            sender.sendMessage("\u00A7cUsage: " + usage());
            return true;
        }

        @Override
        List<String> complete(final String[] args) {
            if (args.length == 1) {
                return matching(args[0], Arrays.asList("add", "remove", "list"));
            }
            if (args.length == 2 && "add".equalsIgnoreCase(args[0])) {
                return matching(args[1], server.onlineNames());
            }
            if (args.length == 2 && "remove".equalsIgnoreCase(args[0])) {
                final Map<UUID, String> listed = server.files().read(WHITELIST_FILE);
                return matching(args[1], new ArrayList<>(listed.values()));
            }
            return new ArrayList<>();
        }
    }

    /**
     * tellraw &lt;targets&gt; &lt;json text&gt;: the text of the JSON component to each target, which is
     * {@code @a}, {@code @a[name=X,name=!Y,...]} or a player's name.
     */
    private static final class Tellraw extends Vanilla {

        Tellraw(final StandInServer server) {
            super("tellraw", "/<command> <targets> <message>", server);
            setDescription("Displays a JSON message to players");
        }

        @Override
        boolean run(final CommandSender sender, final String[] args) {
            final String line = String.join(" ", args);
            final int end = selectorEnd(line);
            final String json = end < 0 ? "" : line.substring(end).trim();
            if (end <= 0 || json.isEmpty()) {
                sender.sendMessage("\u00A7cUsage: " + usage());
                return true;
            }
            final List<Player> targets;
            try {
                targets = targets(line.substring(0, end));
            } catch (final IllegalArgumentException e) {
                sender.sendMessage("\u00A7c" + e.getMessage());
                return true;
            }
            final String text;
            try {
                text = textOf(JsonParser.parseString(json));
            } catch (final RuntimeException e) {
                sender.sendMessage("\u00A7cInvalid chat component: " + e.getMessage());
                return true;
            }
            if (targets.isEmpty()) {
                sender.sendMessage("\u00A7cNo player was found");
                return true;
            }
            for (final Player target : targets) {
                target.sendMessage(text);
            }
            return true;
        }

        /** Where the target part ends: at the first space outside brackets and quotes. */
        private static int selectorEnd(final String line) {
            int depth = 0;
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                final char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && c == '[') {
                    depth++;
                } else if (!quoted && c == ']') {
                    depth--;
                } else if (!quoted && depth == 0 && c == ' ') {
                    return i;
                }
            }
            return -1;
        }

        /** The online players the target part selects. */
        private List<Player> targets(final String selector) {
            final List<Player> selected = new ArrayList<>();
            if (!selector.startsWith("@")) {
                final Player player = server.getPlayerExact(selector);
                if (player != null) {
                    selected.add(player);
                }
                return selected;
            }
            // Only @a and plain player names are handled here. Vanilla's @p, @r, @s and @e
            // selectors are refused as unknown selector types.
            if (!selector.startsWith("@a")) {
                throw new IllegalArgumentException("Unknown selector type '" + selector + "'");
            }
            final List<String> wanted = new ArrayList<>();
            final List<String> excluded = new ArrayList<>();
            final String rest = selector.substring(2);
            if (!rest.isEmpty()) {
                if (!rest.startsWith("[") || !rest.endsWith("]")) {
                    throw new IllegalArgumentException("Invalid selector '" + selector + "'");
                }
                for (final String option : options(rest.substring(1, rest.length() - 1))) {
                    final int equals = option.indexOf('=');
                    // Only the name option is recognised. The many other options that vanilla
                    // selectors accept, such as limit, distance or tag, are rejected here as
                    // unknown.
                    if (equals < 0 || !"name".equals(option.substring(0, equals).trim())) {
                        throw new IllegalArgumentException("Unknown selector option '" + option + "'");
                    }
                    final String value = option.substring(equals + 1).trim();
                    if (value.startsWith("!")) {
                        excluded.add(unquoted(value.substring(1)));
                    } else {
                        wanted.add(unquoted(value));
                    }
                }
            }
            for (final Player player : server.getOnlinePlayers()) {
                // As in vanilla, names compare exactly; every name=X and name=!Y must hold.
                boolean passes = !excluded.contains(player.getName());
                for (final String name : wanted) {
                    passes &= name.equals(player.getName());
                }
                if (passes) {
                    selected.add(player);
                }
            }
            return selected;
        }

        /** The selector's options, split at commas outside quotes. */
        private static List<String> options(final String inside) {
            final List<String> options = new ArrayList<>();
            final StringBuilder current = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < inside.length(); i++) {
                final char c = inside.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                }
                if (c == ',' && !quoted) {
                    options.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            if (current.length() > 0) {
                options.add(current.toString());
            }
            return options;
        }

        private static String unquoted(final String value) {
            final String trimmed = value.trim();
            if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                return trimmed.substring(1, trimmed.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            }
            return trimmed;
        }

        /**
         * The plain text of a JSON text component: a string is itself, a list is its parts one
         * after the other, an object is its "text" (or, untranslated, its "translate" key)
         * followed by its "extra" parts.
         */
        private static String textOf(final JsonElement component) {
            if (component == null || component.isJsonNull()) {
                return "";
            }
            if (component.isJsonPrimitive()) {
                return component.getAsString();
            }
            final StringBuilder text = new StringBuilder();
            if (component.isJsonArray()) {
                for (final JsonElement part : component.getAsJsonArray()) {
                    text.append(textOf(part));
                }
                return text.toString();
            }
            // The result is flat text. Colour, formatting and click or hover parts of the
            // component are dropped, unlike vanilla, which shows them styled.
            final JsonObject object = component.getAsJsonObject();
            if (object.has("text")) {
                text.append(object.get("text").getAsString());
            } else if (object.has("translate")) {
                // A translate key is passed on as the raw key rather than translated text. Score,
                // selector and keybind components add nothing here, unlike vanilla.
                text.append(object.get("translate").getAsString());
            }
            if (object.has("extra")) {
                text.append(textOf(object.get("extra")));
            }
            return text.toString();
        }

        @Override
        List<String> complete(final String[] args) {
            if (args.length == 1) {
                final List<String> targets = new ArrayList<>();
                targets.add("@a");
                targets.addAll(server.onlineNames());
                return matching(args[0], targets);
            }
            return new ArrayList<>();
        }
    }

    /** say &lt;message&gt;: to every player and the log, as [Server] or [&lt;player&gt;]. */
    private static final class Say extends Vanilla {

        Say(final StandInServer server) {
            super("say", "/<command> <message>", server);
            setDescription("Displays a message to multiple players");
        }

        @Override
        boolean run(final CommandSender sender, final String[] args) {
            if (args.length == 0) {
                sender.sendMessage("\u00A7cUsage: " + usage());
                return true;
            }
            final String from = sender instanceof Player ? sender.getName() : "Server";
            server.broadcast("[" + from + "] " + String.join(" ", args));
            return true;
        }

        @Override
        List<String> complete(final String[] args) {
            return new ArrayList<>();
        }
    }
}
