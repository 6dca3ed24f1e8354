package eu.mc.sync.logic.services.flow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The trigger keys a program may name, and whether an event passes a program's filters.
 *
 * <p>The event keys are the ones the plugin hands to {@link FlowEngine}; {@link #COMMAND} is a
 * flow command run on the server, and {@link #INTERVAL} is the minute clock.
 */
final class FlowTriggers {

    static final String COMMAND = "flow_command";
    static final String INTERVAL = "interval";

    /** Every trigger key a program may name. */
    static final Set<String> EVENTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "join", "leave", "death", "message", "advancement", "console", "server_start",
            "server_stop", COMMAND, INTERVAL)));

    /**
     * Holds only constants and static checks.
     */
    private FlowTriggers() {
    }

    /**
     * Whether the event passes the program's filters. The engine has already picked the programs
     * by event key; this checks what is left: the command's name, the player and the text.
     */
    static boolean matches(FlowProgram program, Map<String, Object> event) {
        FlowProgram.Trigger trigger = program.trigger();
        // A null filter lets every event through. A missing event field reads as empty text.
        if (trigger.command() != null
                && !trigger.command().equalsIgnoreCase(text(event, FlowEventFields.COMMAND))) {
            return false;
        }
        if (trigger.player() != null
                && !trigger.player().equalsIgnoreCase(text(event, FlowEventFields.PLAYER))) {
            return false;
        }
        // Chat is typed by people, so "contains" ignores case.
        return trigger.contains() == null
                || lower(text(event, FlowEventFields.MESSAGE)).contains(lower(trigger.contains()));
    }

    private static String text(Map<String, Object> event, String key) {
        Object value = event.get(key);
        // toString lets a non-text value, such as a number, compare by its text.
        return value == null ? "" : value.toString();
    }

    private static String lower(String value) {
        return value.toLowerCase(Locale.ROOT);
    }
}
