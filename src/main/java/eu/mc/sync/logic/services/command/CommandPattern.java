package eu.mc.sync.logic.services.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One allowlist entry such as {@code whitelist add *} or {@code say}, and the rule by which a
 * command line matches it.
 *
 * <ul>
 * <li>An entry that is only a command name ({@code say}, as config.yml's {@code say,kick} example
 * promises) admits that command with any arguments.</li>
 * <li>An entry of several words is matched word by word: a literal word must be there (case is
 * ignored), {@code *} stands for exactly one word, and a {@code *} at the end for the rest of the
 * line, at least one word. Without a trailing {@code *} the command may have no further words.</li>
 * <li>The command name is compared the way {@link CommandPolicy#baseCommand} normalizes it: leading
 * {@code /} and a {@code namespace:} prefix removed, case ignored.</li>
 * </ul>
 *
 * <p>Everything unclear fails closed: an entry whose command name is missing or a wildcard is no
 * entry at all (admitting everything is what {@code commands.mode: all} is for), and a command line
 * with a control character inside (a newline that could start a second line) matches nothing.
 */
public final class CommandPattern {

    static final String WILDCARD = "*";

    /** The normalized command name followed by the entry's further words. */
    private final List<String> words;

    private CommandPattern(List<String> words) {
        this.words = words;
    }

    /**
     * Parses one allowlist entry.
     *
     * @return the pattern, or null when the entry names no command
     */
    public static CommandPattern parse(String entry) {
        if (entry == null) {
            return null;
        }
        List<String> words = words(entry, false);
        // Refuses "*" and any name holding a star, such as "white*", so no entry can stand for
        // every command.
        if (words.isEmpty() || WILDCARD.equals(words.get(0)) || words.get(0).indexOf('*') >= 0) {
            return null;
        }
        // Read-only, since the same words serve every match.
        return new CommandPattern(Collections.unmodifiableList(words));
    }

    /** Does this entry admit exactly this command line? */
    public boolean matches(String command) {
        // The control check runs on the trimmed line: a trailing newline is trimmed away, but "say
        // hi\nstop" is refused.
        if (command == null || hasControlCharacter(command.trim())) {
            return false;
        }
        // No bracket grouping: in a command line "<" is an ordinary character.
        List<String> given = words(command, false);
        // Both names come normalized from baseCommand, so plain equals compares them.
        if (given.isEmpty() || !words.get(0).equals(given.get(0))) {
            return false;
        }
        // A name-only entry admits any arguments, none included.
        if (isNameOnly()) {
            return true;
        }
        int last = words.size() - 1;
        for (int i = 1; i <= last; i++) {
            String wanted = words.get(i);
            // E.g. "whitelist add *" admits "whitelist add Alex" and "whitelist add Alex Steve",
            // but not "whitelist add".
            if (i == last && WILDCARD.equals(wanted)) {
                // The trailing wildcard takes the rest of the line, but there must be a rest.
                return given.size() > i;
            }
            // The line ended before a word the entry still needs.
            if (i >= given.size()) {
                return false;
            }
            if (!WILDCARD.equals(wanted) && !wanted.equalsIgnoreCase(given.get(i))) {
                return false;
            }
        }
        // Without a trailing wildcard the lengths must match: "whitelist on" does not admit
        // "whitelist on now".
        return given.size() == words.size();
    }

    /**
     * Could a command written after this usage be admitted by this entry? The usage's words are
     * those of {@link #usageWords}: literal words, placeholders such as {@code <player>} or
     * {@code [reason]} that could be anything, and choices such as {@code (on|off)}. A usage that
     * stops before the entry does still leads towards it; one that goes on past an entry without a
     * trailing wildcard may do so only with optional words.
     */
    public boolean couldPrecede(List<String> usage) {
        // The normalized names are compared exactly, as in matches.
        if (usage == null || usage.isEmpty() || !words.get(0).equals(usage.get(0))) {
            return false;
        }
        if (isNameOnly()) {
            return true;
        }
        int last = words.size() - 1;
        // Only the words both have are compared, so a usage shorter than the entry still leads
        // towards it.
        int shared = Math.min(usage.size(), words.size());
        for (int i = 1; i < shared; i++) {
            String wanted = words.get(i);
            // A trailing wildcard admits whatever the usage has from here on.
            if (i == last && WILDCARD.equals(wanted)) {
                return true;
            }
            if (!couldBe(usage.get(i), wanted)) {
                return false;
            }
        }
        // Usage words past an entry without a trailing wildcard must be optional: entry "kick
        // Alex" takes "kick <player> [reason]", while entry "whitelist add" refuses "whitelist add
        // <player>".
        for (int i = words.size(); i < usage.size(); i++) {
            if (!usage.get(i).startsWith("[")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The words of a usage line such as {@code /minecraft:whitelist add <player name>}: the command
     * name normalized as {@link CommandPolicy#baseCommand} does it, then the further words, a
     * bracketed placeholder kept as one word even when it holds a space.
     *
     * @return the words, or an empty list when the usage names no command
     */
    public static List<String> usageWords(String usage) {
        return usage == null ? new ArrayList<String>() : words(usage, true);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (String word : words) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(word);
        }
        return text.toString();
    }

    private boolean isNameOnly() {
        return words.size() == 1;
    }

    /** May the usage word {@code usageWord} stand where the entry has {@code wanted}? */
    private static boolean couldBe(String usageWord, String wanted) {
        if (WILDCARD.equals(wanted)) {
            return true;
        }
        // Words are never empty, so there is always a first character.
        char first = usageWord.charAt(0);
        if (first == '<' || first == '[' || first == '{') {
            return true; // a placeholder: whatever the caller fills in
        }
        // A choice may be written "(on|off)" or bare "on|off"; the parentheses are dropped before
        // splitting.
        if (usageWord.indexOf('|') >= 0) {
            String choices = first == '(' ? usageWord.substring(1, usageWord.length() - 1) : usageWord;
            for (String choice : choices.split("\\|")) {
                if (choice.trim().equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
            return false;
        }
        // A plain literal; case is ignored, as for command lines.
        return usageWord.equalsIgnoreCase(wanted);
    }

    /**
     * The words of a command line or entry: the command name normalized, then the further words.
     * Words are split at any whitespace, more eagerly than the server splits them, so a line never
     * looks shorter here than it is - an entry without a trailing wildcard relies on its length.
     *
     * @param keepBrackets whether a bracketed group such as {@code <player name>} stays one word;
     *                     only for usages, never for a command line, where brackets mean nothing
     */
    private static List<String> words(String line, boolean keepBrackets) {
        List<String> words = new ArrayList<String>();
        // The name comes from baseCommand; a line without one yields no words at all.
        String name = CommandPolicy.baseCommand(line);
        if (name.isEmpty()) {
            return words;
        }
        words.add(name);
        String rest = line.trim();
        // Leading slashes and the whitespace between them go, so rest starts at the name as
        // written.
        while (rest.startsWith("/")) {
            rest = rest.substring(1).trim();
        }
        int depth = 0;
        int start = -1;
        // Skip the command name as written; its normalized form is already in the list.
        int i = 0;
        while (i < rest.length() && !Character.isWhitespace(rest.charAt(i))) {
            i++;
        }
        // The extra pass at i == length acts as a closing space and flushes the last word.
        for (; i <= rest.length(); i++) {
            boolean end = i == rest.length();
            char c = end ? ' ' : rest.charAt(i);
            // Inside a bracketed group whitespace belongs to the word, so "<player name>" stays
            // one word.
            if (!end && (depth > 0 || !Character.isWhitespace(c))) {
                if (start < 0) {
                    start = i;
                }
                if (keepBrackets && (c == '<' || c == '[' || c == '(' || c == '{')) {
                    depth++;
                } else if (keepBrackets && depth > 0 && (c == '>' || c == ']' || c == ')' || c == '}')) {
                    depth--;
                }
            } else if (start >= 0) {
                words.add(rest.substring(start, i));
                start = -1;
            }
        }
        return words;
    }

    private static boolean hasControlCharacter(String text) {
        for (int i = 0; i < text.length(); i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F, \n, \r and \t among them.
            if (Character.isISOControl(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
