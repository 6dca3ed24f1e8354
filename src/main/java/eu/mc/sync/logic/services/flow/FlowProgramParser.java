package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads a program package (the body of {@code GET /v1/flow-programs}).
 *
 * <p>A package is taken whole or not at all: one malformed program, an unknown block type or a
 * missing field makes {@link #parse(String)} return null, and the programs already running stay.
 * Half a package could run a program without the blocks that made it safe.
 *
 * <p>The format (block catalogue version 1) is described in the README; in short:
 * <pre>
 * {"version": 1, "programs": [{"uuid": "...", "name": "...",
 *   "trigger": {"event": "message", "contains": "hello"},
 *   "variables": {"epoch": 1, "vars": {"count": "0"}},
 *   "blocks": [{"type": "message", "text": "Hi {player}"}]}]}
 * </pre>
 */
public final class FlowProgramParser {

    /** Deeper nesting of conditions is refused, so a hostile package cannot exhaust the stack. */
    static final int MAX_DEPTH = 16;

    static final String MESSAGE = "message";
    static final String COMMAND = "command";
    static final String HTTP = "http";
    static final String SET = "set";
    static final String LOG = "log";
    static final String IF = "if";
    static final String STOP = "stop";

    /** The comparisons a condition may use. */
    static final Set<String> OPERATORS = Collections.unmodifiableSet(new HashSet<String>(
            Arrays.asList("==", "!=", "<", "<=", ">", ">=", "contains")));

    private FlowProgramParser() {
    }

    /** The package, or null when the body is not a well-formed package. */
    public static FlowProgramPackage parse(String body) {
        // A blank or null body gives null, like any other body that is no package.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            // JsonParser throws a runtime exception on text that is not JSON, caught below.
            JsonObject root = object(JsonParser.parseString(body), "package");
            int version = integer(root, "version");
            // The version is read before programs, so a package of another version needs no
            // readable programs list.
            if (version != FlowProgramPackage.KNOWN_VERSION) {
                // Blocks of another catalogue cannot be read with this one's rules.
                return new FlowProgramPackage(version, Collections.<FlowProgram>emptyList());
            }
            List<FlowProgram> programs = new ArrayList<FlowProgram>();
            Set<String> seen = new HashSet<String>();
            // The programs list is required; an empty one gives a known package with no programs.
            for (JsonElement element : array(root, "programs")) {
                FlowProgram program = program(object(element, "program"));
                // A repeated uuid refuses the whole package, not just the second copy.
                if (!seen.add(program.uuid())) {
                    throw new Malformed("program " + program.uuid() + " appears twice");
                }
                programs.add(program);
            }
            return new FlowProgramPackage(version, programs);
        } catch (RuntimeException e) {
            // Malformed, a JsonParseException, or what Gson's getters throw on a value of the
            // wrong kind (a list where a number belongs): all mean "not a package".
            return null;
        }
    }

    private static FlowProgram program(JsonObject json) {
        String uuid = text(json, "uuid");
        String name = optionalText(json, "name");
        FlowProgram.Trigger trigger = trigger(object(json.get("trigger"), "trigger"));
        // Without variables, or without an epoch, the epoch is 0.
        long epoch = 0L;
        Map<String, String> vars = new LinkedHashMap<String, String>();
        if (present(json, "variables")) {
            JsonObject variables = object(json.get("variables"), "variables");
            epoch = present(variables, "epoch")
                    ? new BigDecimal(number(variables, "epoch")).longValueExact() : 0L;
            vars = values(variables);
        }
        // Top-level blocks are depth 1; a missing blocks list refuses the program and so the
        // package.
        return new FlowProgram(uuid, name == null ? uuid : name, trigger, epoch, vars,
                blocks(json, "blocks", 1));
    }

    private static FlowProgram.Trigger trigger(JsonObject json) {
        String event = text(json, "event");
        // An unknown event refuses the whole package rather than leaving one program without a
        // trigger.
        if (!FlowTriggers.EVENTS.contains(event)) {
            throw new Malformed("unknown trigger " + event);
        }
        String command = null;
        List<String> arguments = new ArrayList<String>();
        int minutes = 0;
        if (FlowTriggers.COMMAND.equals(event)) {
            // Required for a command trigger and stored lower-case.
            command = text(json, "command").toLowerCase(Locale.ROOT);
            if (present(json, "args")) {
                for (JsonElement argument : array(json, "args")) {
                    // Numbers are taken as text; an object makes getAsString throw, and a blank
                    // name is refused, both refusing the package.
                    arguments.add(nonEmpty(argument.getAsString(), "argument name"));
                }
            }
        }
        if (FlowTriggers.INTERVAL.equals(event)) {
            // minutes is read only for interval triggers and ignored for all others.
            minutes = integer(json, "minutes");
            if (minutes < 1) {
                throw new Malformed("interval below one minute");
            }
        }
        // contains and player may be absent or null, but not present and blank.
        return new FlowProgram.Trigger(event, optionalText(json, "contains"),
                optionalText(json, "player"), command, arguments, minutes);
    }

    private static List<FlowProgram.Block> blocks(JsonObject json, String key, int depth) {
        // Top-level blocks are depth 1 and each branch one more, so an if whose branch would be
        // depth 17 refuses the package.
        if (depth > MAX_DEPTH) {
            throw new Malformed("conditions nested too deep");
        }
        List<FlowProgram.Block> blocks = new ArrayList<FlowProgram.Block>();
        for (JsonElement element : array(json, key)) {
            blocks.add(block(object(element, "block"), depth));
        }
        return blocks;
    }

    /** One block, with the fields its type needs. */
    private static FlowProgram.Block block(JsonObject json, int depth) {
        String type = text(json, "type");
        Map<String, String> fields = new LinkedHashMap<String, String>();
        List<FlowProgram.Block> then = Collections.emptyList();
        List<FlowProgram.Block> otherwise = Collections.emptyList();
        if (MESSAGE.equals(type) || LOG.equals(type)) {
            fields.put("text", text(json, "text"));
        } else if (COMMAND.equals(type)) {
            fields.put("command", text(json, "command"));
        } else if (HTTP.equals(type)) {
            String method = optionalText(json, "method");
            // GET when absent; otherwise upper-cased and not checked against a list of methods.
            fields.put("method", method == null ? "GET" : method.toUpperCase(Locale.ROOT));
            fields.put("url", text(json, "url"));
            String body = optionalText(json, "body");
            // Without a body the block has no body field, and the interpreter passes null.
            if (body != null) {
                fields.put("body", body);
            }
        } else if (SET.equals(type)) {
            fields.put("name", text(json, "name"));
            // Exactly one of the two: both or neither refuse the package.
            if (present(json, "add") == present(json, "value")) {
                throw new Malformed("set needs either value or add");
            }
            if (present(json, "add")) {
                // add must be a JSON number; the text "5" is refused.
                fields.put("add", number(json, "add"));
            } else {
                // value may be any primitive, even empty text, and is rendered at run time.
                fields.put("value", primitive(json, "value"));
            }
        } else if (IF.equals(type)) {
            fields.put("left", primitive(json, "left"));
            fields.put("op", text(json, "op"));
            fields.put("right", primitive(json, "right"));
            // holds relies on this check: any operator it does not name is read as >=.
            if (!OPERATORS.contains(fields.get("op"))) {
                throw new Malformed("unknown comparison " + fields.get("op"));
            }
            // An absent or null branch stays an empty list.
            then = present(json, "then") ? blocks(json, "then", depth + 1) : then;
            otherwise = present(json, "else") ? blocks(json, "else", depth + 1) : otherwise;
        } else if (!STOP.equals(type)) {
            throw new Malformed("unknown block type " + type);
        }
        return new FlowProgram.Block(type, fields, then, otherwise);
    }

    /** The {@code vars} object of a variable set, values as text. */
    static Map<String, String> values(JsonObject json) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (present(json, "vars")) {
            for (Map.Entry<String, JsonElement> entry : object(json.get("vars"), "vars").entrySet()) {
                // Objects, lists and null among the vars are skipped without refusing the package.
                if (entry.getValue().isJsonPrimitive()) {
                    values.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        }
        return values;
    }

    private static boolean present(JsonObject json, String key) {
        // A key set to null counts as absent, so an optional field set to null reads as missing.
        return json.has(key) && !json.get(key).isJsonNull();
    }

    private static JsonObject object(JsonElement element, String what) {
        if (element == null || !element.isJsonObject()) {
            throw new Malformed(what + " is not an object");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray array(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonArray()) {
            throw new Malformed(key + " is not a list");
        }
        return element.getAsJsonArray();
    }

    /** A whole number; 1.5 is malformed (intValueExact throws). */
    private static int integer(JsonObject json, String key) {
        return new BigDecimal(number(json, key)).intValueExact();
    }

    /** A number, as plain decimal text of sensible length. */
    private static String number(JsonObject json, String key) {
        if (!present(json, key) || !json.get(key).isJsonPrimitive()
                || !json.get(key).getAsJsonPrimitive().isNumber()) {
            throw new Malformed(key + " is not a number");
        }
        BigDecimal number = json.get(key).getAsBigDecimal();
        // An exponent like 1e999999 would expand into a million digits.
        if (Math.abs(number.scale()) > 30 || number.precision() > 30) {
            throw new Malformed(key + " is out of range");
        }
        return number.toPlainString();
    }

    /** A text that must not be empty. */
    private static String text(JsonObject json, String key) {
        return nonEmpty(primitive(json, key), key);
    }

    /** A text, a number or true/false, as text; may be empty (a comparison with ""). */
    private static String primitive(JsonObject json, String key) {
        if (!present(json, key) || !json.get(key).isJsonPrimitive()) {
            throw new Malformed(key + " is missing");
        }
        // getAsString turns 5 into "5" and true into "true".
        return json.get(key).getAsString();
    }

    private static String optionalText(JsonObject json, String key) {
        return present(json, key) ? text(json, key) : null;
    }

    private static String nonEmpty(String value, String what) {
        // Whitespace-only counts as empty; the value is returned untrimmed.
        if (value.trim().isEmpty()) {
            throw new Malformed(what + " is empty");
        }
        return value;
    }

    /** A package that does not follow the format; caught in {@link #parse(String)}. */
    private static final class Malformed extends RuntimeException {

        private static final long serialVersionUID = 1L;

        Malformed(String why) {
            super(why);
        }
    }
}
