package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One flow program as the relay assigned it: what starts it (its trigger), the variables it starts
 * with, and the blocks it runs. Immutable; a new package replaces programs as a whole.
 *
 * <p>Built by {@link FlowProgramParser}, which has already checked everything the interpreter
 * relies on (known block types, required fields), so a program never fails for its shape.
 */
public final class FlowProgram {

    /**
     * Unique within a package; the parser refuses a package that repeats one.
     */
    private final String uuid;
    private final String name;
    private final Trigger trigger;
    /**
     * 0 when the package gives no epoch.
     */
    private final long variableEpoch;
    private final Map<String, String> variables;
    private final List<Block> blocks;

    FlowProgram(String uuid, String name, Trigger trigger, long variableEpoch,
            Map<String, String> variables, List<Block> blocks) {
        this.uuid = uuid;
        // The parser falls back to the uuid when the package gives no name.
        this.name = name;
        this.trigger = trigger;
        this.variableEpoch = variableEpoch;
        // Copied, then wrapped, so later changes to the parser's maps do not reach a running
        // program.
        this.variables = Collections.unmodifiableMap(new LinkedHashMap<String, String>(variables));
        this.blocks = Collections.unmodifiableList(new ArrayList<Block>(blocks));
    }

    public String uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    Trigger trigger() {
        return trigger;
    }

    /** The epoch of the variables the package delivered; see {@link FlowVariables}. */
    long variableEpoch() {
        return variableEpoch;
    }

    /** The variable values the package delivered with the program. */
    Map<String, String> variables() {
        return variables;
    }

    List<Block> blocks() {
        return blocks;
    }

    /**
     * What starts a program: an event key ({@link FlowTriggers}) plus its simple filters. Filters
     * that are null do not filter.
     */
    static final class Trigger {

        private final String event;
        private final String contains;
        private final String player;
        /**
         * Lower-case, and null for every event but a command trigger; FlowCommandArgs tells
         * command programs apart by that null.
         */
        private final String command;
        /**
         * Never null; empty for other events or when no args are given.
         */
        private final List<String> arguments;
        /**
         * At least 1 for an interval trigger, 0 for every other event.
         */
        private final int minutes;

        /**
         * @param event     the event key
         * @param contains  text the event's message must contain (any case), or null
         * @param player    the player name the event must be about (any case), or null
         * @param command   for {@code flow_command}: the command's name
         * @param arguments for {@code flow_command}: the names its arguments are bound to, in order
         * @param minutes   for {@code interval}: minutes between two runs
         */
        Trigger(String event, String contains, String player, String command,
                List<String> arguments, int minutes) {
            this.event = event;
            this.contains = contains;
            this.player = player;
            this.command = command;
            // new ArrayList throws on null, so a caller must pass an empty list rather than null.
            this.arguments = Collections.unmodifiableList(new ArrayList<String>(arguments));
            this.minutes = minutes;
        }

        String event() {
            return event;
        }

        String contains() {
            return contains;
        }

        String player() {
            return player;
        }

        String command() {
            return command;
        }

        List<String> arguments() {
            return arguments;
        }

        int minutes() {
            return minutes;
        }
    }

    /**
     * One block: its type, its text fields (templates until the run renders them) and, for a
     * condition, the blocks of its two branches.
     */
    static final class Block {

        private final String type;
        private final Map<String, String> fields;
        private final List<Block> then;
        private final List<Block> otherwise;

        Block(String type, Map<String, String> fields, List<Block> then, List<Block> otherwise) {
            this.type = type;
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
            // Branches are empty lists, never null, for a block that is no condition or names no
            // branch.
            this.then = Collections.unmodifiableList(new ArrayList<Block>(then));
            this.otherwise = Collections.unmodifiableList(new ArrayList<Block>(otherwise));
        }

        String type() {
            return type;
        }

        /** A field's raw value, or null when the block has none. */
        String field(String name) {
            return fields.get(name);
        }

        List<Block> then() {
            return then;
        }

        List<Block> otherwise() {
            return otherwise;
        }
    }
}
