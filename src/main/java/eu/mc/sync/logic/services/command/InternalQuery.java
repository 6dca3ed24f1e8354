package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The questions Discord asks the plugin itself rather than the server console: who is online, who
 * is whitelisted, the player statistics, the server's status and icon, the command catalogue and
 * its continuations, and opening the live console window.
 *
 * <p>They only read what the {@link PlatformAdapter} offers (or open the watch window), run nothing
 * on the console and so are exempt from the allowlist, also under {@code commands.mode: off}. What
 * they show of the server's commands, though, is filtered by the policy: the menus must offer only
 * what the server would run.
 *
 * <p>A query is a command line whose first word is one of the names below (a leading {@code /} and
 * case do not matter):
 * <ul>
 * <li>{@code players} - the players online</li>
 * <li>{@code whitelisted} - the whitelisted players</li>
 * <li>{@code playerstats} - the recorded player statistics</li>
 * <li>{@code serverstatus} - MOTD, version, players and performance</li>
 * <li>{@code servericon} - the server icon as a {@code data:image/png;base64,} URI, empty without one</li>
 * <li>{@code catalogue [command]} - the allowed command usages, one a line; only those of one command
 * when it is named</li>
 * <li>{@code continuations <typed>} - the allowed ways to go on from the typed text, one full line
 * each; the text after the single space following the name counts as typed, a trailing space
 * included ({@code continuations whitelist add } lists the players to add)</li>
 * <li>{@code console [seconds]} - opens the live console window, {@value #CONSOLE_DEFAULT_SECONDS} s
 * by default, at most {@value #CONSOLE_MAX_SECONDS} s</li>
 * </ul>
 */
public final class InternalQuery {

    static final String PLAYERS = "players";
    static final String WHITELISTED = "whitelisted";
    static final String PLAYER_STATS = "playerstats";
    static final String SERVER_STATUS = "serverstatus";
    static final String SERVER_ICON = "servericon";
    static final String CATALOGUE = "catalogue";
    static final String CONTINUATIONS = "continuations";
    static final String CONSOLE = "console";

    /**
     * The recognised names; is() consults only this set.
     */
    private static final Set<String> NAMES = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            PLAYERS, WHITELISTED, PLAYER_STATS, SERVER_STATUS, SERVER_ICON, CATALOGUE, CONTINUATIONS, CONSOLE)));

    static final int CONSOLE_DEFAULT_SECONDS = 300;
    static final int CONSOLE_MAX_SECONDS = 1800;

    private InternalQuery() {
    }

    /** Is this command line one of the plugin's own queries? */
    public static boolean is(String command) {
        // A null or blank line gets the name "", which is never a query.
        return NAMES.contains(name(command));
    }

    /**
     * Answers the query; a failure to gather the answer is told in the answer, never thrown, so the
     * caller always has a result to report.
     *
     * @param console the live console window; null where there is none
     * @param policy  the command policy that filters what is shown of the server's commands
     */
    public static String answer(String command, PlatformAdapter platform, ConsoleWindow console, CommandPolicy policy) {
        // Taken outside the try, so the failure message can name the query.
        String name = name(command);
        try {
            return answer(name, argument(command), platform, console, policy);
        } catch (RuntimeException e) {
            // Some exceptions carry no message; the class name then stands in for it.
            String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            platform.logSevere("Could not answer the query " + name + ": " + reason);
            return "Could not answer " + name + ": " + reason;
        }
    }

    /**
     * Only the usages of the catalogue text that could lead to a command the policy allows, one a
     * line, sorted (see {@link CommandCataloguePages#linesOf}).
     */
    public static String allowedOnly(String catalogue, CommandPolicy policy) {
        List<String> allowed = new ArrayList<String>();
        // linesOf has already sorted and de-duplicated, so the filtered list keeps that order.
        for (String usage : CommandCataloguePages.linesOf(catalogue)) {
            // A usage stays only if the policy could allow some command written after it; the rest
            // are kept out of the menus.
            if (policy.couldAllow(usage)) {
                allowed.add(usage);
            }
        }
        return join(allowed, "\n");
    }

    private static String answer(String name, String argument, PlatformAdapter platform, ConsoleWindow console,
            CommandPolicy policy) {
        if (PLAYERS.equals(name)) {
            return names(platform.onlinePlayers(), "player online", "players online", "No players online.");
        }
        if (WHITELISTED.equals(name)) {
            List<String> whitelisted = platform.whitelistedPlayers();
            // Copied before sorting so the platform's list is never reordered; null counts as
            // none.
            List<String> names = whitelisted == null ? new ArrayList<String>() : new ArrayList<String>(whitelisted);
            // Case-insensitive, so "alex" sits next to "Alex" rather than after every capitalised
            // name.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            return names(names, "whitelisted player", "whitelisted players", "No whitelisted players.");
        }
        if (PLAYER_STATS.equals(name)) {
            return orElse(platform.playerStatistics(), "No player statistics recorded yet.");
        }
        if (SERVER_STATUS.equals(name)) {
            return orElse(platform.serverStatus(), "The server status is not available on this server.");
        }
        if (SERVER_ICON.equals(name)) {
            // Empty is the answer "no icon": the bot takes the text as the image itself.
            String icon = platform.serverIcon();
            return icon == null ? "" : icon;
        }
        if (CATALOGUE.equals(name)) {
            // A blank argument asks for the whole catalogue, passed on as null.
            String only = argument.trim();
            String catalogue = platform.commandCatalogue(only.isEmpty() ? null : only);
            return catalogue == null ? "The command catalogue is not available on this server."
                    : allowedOnly(catalogue, policy);
        }
        if (CONTINUATIONS.equals(name)) {
            // Not trimmed: a trailing space tells the platform that the last word is finished.
            String continuations = platform.commandContinuations(argument);
            return continuations == null ? "Command continuations are not available on this server."
                    : allowedOnly(continuations, policy);
        }
        // Every name not handled above lands here as console, so a name added to NAMES needs its
        // own branch before this line.
        return openConsole(argument.trim(), console);
    }

    private static String openConsole(String argument, ConsoleWindow console) {
        // Without an argument the window opens for 300 seconds.
        int seconds = CONSOLE_DEFAULT_SECONDS;
        if (!argument.isEmpty()) {
            try {
                seconds = Integer.parseInt(argument);
            } catch (NumberFormatException e) {
                // A non-number becomes 0, so it fails the range check below and gets the usage
                // text.
                seconds = 0;
            }
            // E.g. "console 60" opens for 60 s; "console 0", "console 2000" and "console ten" get
            // the usage text.
            if (seconds < 1 || seconds > CONSOLE_MAX_SECONDS) {
                return "Usage: console [seconds, 1-" + CONSOLE_MAX_SECONDS + "]";
            }
        }
        // The argument is checked first, so a bad number is reported even where there is no
        // console.
        if (console == null || !console.isAvailable()) {
            return "The live console is not available: console.live is off or the server log cannot be tapped.";
        }
        console.open(seconds);
        return "Live console open for " + seconds + " seconds.";
    }

    /** The query's name: the first word, without leading {@code /}, lowercased; empty for none. */
    private static String name(String command) {
        String text = stripped(command);
        int space = indexOfWhitespace(text);
        // Locale.ROOT lowercases "PLAYERS" to "players" whatever the default locale, Turkish
        // included.
        return (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
    }

    /** Everything after the single whitespace that ends the name, trailing whitespace kept. */
    private static String argument(String command) {
        String text = stripped(command);
        int space = indexOfWhitespace(text);
        // Only the one whitespace after the name is cut: "continuations whitelist add " gives
        // "whitelist add ".
        return space < 0 ? "" : text.substring(space + 1);
    }

    private static String stripped(String command) {
        if (command == null) {
            return "";
        }
        // Only the leading side is trimmed: a trailing space is part of a typed continuation.
        int start = 0;
        // Whitespace and slashes are skipped in any mix, so " / players" reads as "players".
        while (start < command.length() && (Character.isWhitespace(command.charAt(start)) || command.charAt(start) == '/')) {
            start++;
        }
        return command.substring(start);
    }

    private static int indexOfWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String names(List<String> names, String one, String many, String none) {
        // A null list from the platform reads as empty.
        if (names == null || names.isEmpty()) {
            return none;
        }
        // E.g. "1 player online: Alex" or "2 players online: Alex, Steve".
        return names.size() + " " + (names.size() == 1 ? one : many) + ": " + join(names, ", ");
    }

    private static String orElse(String answer, String none) {
        // A blank answer counts as none, so the user sees the fallback rather than an empty reply.
        return answer == null || answer.trim().isEmpty() ? none : answer;
    }

    private static String join(List<String> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(value);
        }
        return joined.toString();
    }
}
