package eu.mc.sync.logic.services.flowcommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One flow command as the relay defines it: a name, a help text and positional arguments. The
 * server registers it as a command; running it sends the arguments to the relay's flow.
 *
 * <p>Value equality over everything that shapes the registered command, so a definition that
 * changed at the relay is told apart from one that did not and is registered anew.
 */
public final class FlowCommandInfo {

    private final String name;
    private final String help;
    private final List<Arg> args;

    /**
     * @param help null for none
     * @param args in the order they are typed; null for none
     */
    public FlowCommandInfo(String name, String help, List<Arg> args) {
        this.name = name;
        // Help is never null after this, so equals and hashCode can use it without a null check.
        this.help = help == null ? "" : help;
        // A copy: a caller that changes its list afterwards cannot change this command's equality
        // or what gets registered.
        this.args = args == null ? Collections.<Arg>emptyList()
                : Collections.unmodifiableList(new ArrayList<Arg>(args));
    }

    /** A command known only by its name (an older relay lists nothing else). */
    public static FlowCommandInfo plain(String name) {
        return new FlowCommandInfo(name, null, null);
    }

    public String getName() {
        return name;
    }

    /** The help text; empty when the relay gives none. */
    public String getHelp() {
        return help;
    }

    public List<Arg> getArgs() {
        return args;
    }

    /** How to type it: {@code /name <required> [optional]}. */
    public String usage() {
        StringBuilder usage = new StringBuilder("/").append(name);
        for (Arg arg : args) {
            // For example, a required "player" and an optional "reason" on a command named kick
            // give "/kick <player> [reason]".
            usage.append(' ').append(arg.isRequired() ? '<' : '[').append(arg.getName())
                    .append(arg.isRequired() ? '>' : ']');
        }
        return usage.toString();
    }

    /**
     * How many arguments must at least be typed. Arguments are positional, so an optional one in
     * front of a required one has to be typed as well: this is the position of the last required
     * argument, not the number of required ones.
     */
    public int requiredCount() {
        // Scans from the end. For example, for [optional, required, optional] this returns 2; with
        // no required argument it returns 0.
        for (int i = args.size() - 1; i >= 0; i--) {
            if (args.get(i).isRequired()) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FlowCommandInfo)) {
            return false;
        }
        FlowCommandInfo that = (FlowCommandInfo) other;
        // Only name can be null here; the constructors turn a null help into "" and null args into
        // an empty list.
        return Objects.equals(name, that.name) && help.equals(that.help) && args.equals(that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, help, args);
    }

    @Override
    public String toString() {
        return usage();
    }

    /** One positional argument of a flow command. */
    public static final class Arg {

        private final String name;
        private final String type;
        private final String help;
        private final boolean required;

        /**
         * @param type as the relay names it ("string", "player", "bool", ...); null means "string"
         */
        public Arg(String name, String type, String help, boolean required) {
            this.name = name;
            // Trimmed and lower-cased with Locale.ROOT, so " Player " and "player" are equal and
            // the result does not depend on the server's locale.
            this.type = type == null || type.trim().isEmpty() ? "string" : type.trim().toLowerCase(Locale.ROOT);
            this.help = help == null ? "" : help;
            this.required = required;
        }

        public String getName() {
            return name;
        }

        /** Lower case; decides what tab completion offers ("player", "bool"). */
        public String getType() {
            return type;
        }

        public String getHelp() {
            return help;
        }

        public boolean isRequired() {
            return required;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Arg)) {
                return false;
            }
            Arg that = (Arg) other;
            return required == that.required && Objects.equals(name, that.name) && type.equals(that.type)
                    && help.equals(that.help);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type, help, required);
        }
    }
}
