package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Decides which console commands remote sources are allowed to run, and which usages may be
 * shown to them (the Discord catalogue).
 *
 * <p>This is a security input: a misconfigured entry can grant a remote caller server-operator
 * powers. The policy therefore fails closed - any unknown mode, notably a typo in
 * <code>commands.mode</code>, behaves as {@code whitelist}, never as {@code all}.
 *
 * <p>The base command is taken from a normalized form of the input: leading {@code /} signs and
 * a {@code namespace:} prefix are removed and case is ignored.
 */
public final class CommandPolicy {

    public static final String MODE_OFF = "off";
    public static final String MODE_WHITELIST = "whitelist";
    public static final String MODE_ALLOW_LIST = "allow";
    public static final String MODE_ALL = "all";

    /** Whitelist management commands, allowed in every mode except {@code off}. */
    static final List<CommandPattern> WHITELIST_COMMANDS = patterns(
            "whitelist add *",
            "whitelist remove *",
            "whitelist list"
    );

    /**
     * This is always one of the four MODE_ constants, because normalizeMode maps everything else
     * to whitelist.
     */
    private final String mode;
    private final List<CommandPattern> extraAllowed;

    public CommandPolicy(String mode, String allowedNames) {
        this.mode = normalizeMode(mode);
        this.extraAllowed = parseNames(allowedNames);
    }

    /** Anything but {@code off} runs commands - also for unknown values (fail closed). */
    public boolean isEnabled() {
        return !MODE_OFF.equals(mode);
    }

    /** May a remote caller execute this exact command? */
    public boolean allows(String command) {
        // The off check comes first, so no other rule can let a command through under off.
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        // A command that normalizes to nothing names no command at all - "/" or "minecraft:" -;
        // no pattern may turn that into a match.
        if (baseCommand(command).isEmpty()) {
            return false;
        }
        // The built-in whitelist commands apply in both whitelist and allow mode.
        if (anyMatches(WHITELIST_COMMANDS, command)) {
            return true;
        }
        // Configured names count only in allow mode. Under whitelist they are parsed but ignored.
        return MODE_ALLOW_LIST.equals(mode) && anyMatches(extraAllowed, command);
    }

    /**
     * May this usage still lead to an allowed command? This is the visibility counterpart of
     * {@link #allows}, used to decide which usages are shown to remote callers.
     */
    public boolean couldAllow(String usage) {
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        List<String> words = CommandPattern.usageWords(usage);
        // An empty usage leads to no command, so it is never shown.
        if (words.isEmpty()) {
            return false;
        }
        if (anyCouldPrecede(WHITELIST_COMMANDS, words)) {
            return true;
        }
        return MODE_ALLOW_LIST.equals(mode) && anyCouldPrecede(extraAllowed, words);
    }

    private static boolean anyCouldPrecede(List<CommandPattern> patterns, List<String> words) {
        for (CommandPattern pattern : patterns) {
            if (pattern.couldPrecede(words)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyMatches(List<CommandPattern> patterns, String command) {
        for (CommandPattern pattern : patterns) {
            if (pattern.matches(command)) {
                return true;
            }
        }
        return false;
    }

    /** Why is this command not allowed? - reported back to the remote caller. */
    public String rejectionReason(String command) {
        if (!isEnabled()) {
            return "Commands from Discord are disabled (commands.mode: off).";
        }
        // Only the base command is echoed, e.g. "/Minecraft:OP Steve" becomes 'op'.
        return "Command '" + baseCommand(command) + "' is not allowed (commands.mode: " + mode + ").";
    }

    /** The normalized mode - for diagnostics and tests. */
    public String getMode() {
        return mode;
    }

    /** The command names this policy allows - only meaningful for {@code whitelist} and {@code allow}. */
    public List<CommandPattern> allowedPatterns() {
        // The empty list for all does not mean nothing is allowed. There, every command is allowed
        // and no pattern applies.
        if (!isEnabled() || MODE_ALL.equals(mode)) {
            return Collections.emptyList();
        }
        List<CommandPattern> all = new ArrayList<CommandPattern>(WHITELIST_COMMANDS);
        if (MODE_ALLOW_LIST.equals(mode)) {
            all.addAll(extraAllowed);
        }
        return Collections.unmodifiableList(all);
    }

    /**
     * The base command of the given input: leading {@code /} signs removed, everything after the
     * command name dropped, a {@code namespace:} prefix removed, lowercased.
     */
    public static String baseCommand(String command) {
        if (command == null) {
            return "";
        }
        String trimmed = command.trim();
        // Repeated slashes and blanks between them are stripped, e.g. "/ /say hi" becomes "say
        // hi".
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        // Cut at the first whitespace only. String.split("\\s+") would miss a command that opens
        // with a newline ("\n/broadcast") and hand back the empty string.
        int space = indexOfWhitespace(trimmed);
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        // lastIndexOf drops every namespace level, e.g. "a:b:say" becomes "say".
        int colon = trimmed.lastIndexOf(':');
        if (colon >= 0) {
            trimmed = trimmed.substring(colon + 1);
        }
        // Locale.ROOT keeps the result independent of the server's default locale, so "OP" always
        // becomes "op".
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static int indexOfWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMode(String mode) {
        // A missing setting gets the same default as an unknown one.
        if (mode == null) {
            return MODE_WHITELIST;
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        // Fail closed: anything we do not recognize is the safe default, never {@code all}.
        if (MODE_OFF.equals(normalized) || MODE_ALLOW_LIST.equals(normalized) || MODE_ALL.equals(normalized)) {
            return normalized;
        }
        return MODE_WHITELIST;
    }

    private static List<CommandPattern> parseNames(String names) {
        if (names == null) {
            return Collections.emptyList();
        }
        // The allowlist is a comma-separated list. Entries that CommandPattern.parse rejects with
        // null are dropped, and the rest still apply.
        return patterns(names.split(","));
    }

    private static List<CommandPattern> patterns(String... values) {
        List<CommandPattern> parsed = new ArrayList<CommandPattern>();
        for (String value : values) {
            CommandPattern pattern = CommandPattern.parse(value);
            if (pattern != null) {
                parsed.add(pattern);
            }
        }
        return Collections.unmodifiableList(parsed);
    }
}
