package eu.mc.sync.logic.services.flow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds a flow command's argument line to the names its program declares: each name takes one
 * word, in order, and the last name takes the rest of the line, so a free text can end a command.
 * A name without a word is bound to the empty text. The values are read as {@code {arg.<name>}}.
 */
final class FlowCommandArgs {

    static final String PREFIX = "arg.";

    private FlowCommandArgs() {
    }

    /** The event with the named arguments added, or null when the program is no command program. */
    static Map<String, Object> named(FlowProgram program, Map<String, Object> event) {
        FlowProgram.Trigger trigger = program.trigger();
        if (trigger.command() == null) {
            return null;
        }
        Object line = event.get(FlowEventFields.ARGUMENTS);
        String rest = line == null ? "" : line.toString().trim();
        Map<String, Object> named = new LinkedHashMap<String, Object>(event);
        List<String> names = trigger.arguments();
        // Example: names [target, reason] and the line "Steve  too loud today" bind target to
        // "Steve" and reason to "too loud today"; with no names nothing is added.
        for (int i = 0; i < names.size(); i++) {
            String value = rest;
            if (i < names.size() - 1) {
                int space = firstWhitespace(rest);
                value = space < 0 ? rest : rest.substring(0, space);
                // Trimming here folds a run of spaces between two words into one split.
                rest = space < 0 ? "" : rest.substring(space).trim();
            }
            named.put(PREFIX + names.get(i), value);
        }
        return named;
    }

    private static int firstWhitespace(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
