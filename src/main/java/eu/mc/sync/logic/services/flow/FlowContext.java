package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of one run: the event's fields (plus what the run's own calls add, e.g.
 * {@code http.status}), access to the program's variables, the step count, the deadline and the
 * log lines that go into the run report.
 */
final class FlowContext {

    /** Prefix of a variable placeholder, {@code {var.count}}. */
    static final String VARIABLE_PREFIX = "var.";
    /** A run's log is capped, so one run cannot fill an interaction. */
    static final int MAX_LOG_LINES = 50;
    static final int MAX_LOG_LINE_LENGTH = 500;

    private final String program;
    private final Map<String, Object> fields;
    private final FlowVariables variables;
    private final long deadlineMillis;
    private final List<String> logLines = new ArrayList<String>();
    private int steps;

    FlowContext(String program, Map<String, Object> event, FlowVariables variables,
            long deadlineMillis) {
        this.program = program;
        // A copy, so fields a run adds with put never show up in the caller's event map.
        this.fields = new LinkedHashMap<String, Object>(event);
        this.variables = variables;
        this.deadlineMillis = deadlineMillis;
    }

    int steps() {
        return steps;
    }

    void countStep() {
        steps++;
    }

    /** The wall-clock time (ms) after which no further step may start. */
    long deadline() {
        return deadlineMillis;
    }

    List<String> logLines() {
        return Collections.unmodifiableList(logLines);
    }

    void log(String line) {
        // Past the cap further lines are dropped without notice; a long line keeps its first 500
        // chars.
        if (logLines.size() < MAX_LOG_LINES) {
            logLines.add(line.length() > MAX_LOG_LINE_LENGTH
                    ? line.substring(0, MAX_LOG_LINE_LENGTH) : line);
        }
    }

    /** Adds a field for the rest of the run (the result of a call). */
    void put(String name, String value) {
        fields.put(name, value);
    }

    String variable(String name) {
        return variables.get(program, name);
    }

    void setVariable(String name, String value) {
        variables.set(program, name, value);
    }

    /**
     * Fills the placeholders of a text: {@code {var.<name>}} is a variable, any other
     * {@code {<name>}} a field of the run; a name the run does not know becomes empty. Only names
     * of letters, digits, {@code _ . -} are placeholders, so JSON in a text ({"a": 1}) stays as it
     * is.
     */
    String render(String template) {
        StringBuilder out = new StringBuilder(template.length());
        int at = 0;
        while (at < template.length()) {
            int open = template.indexOf('{', at);
            int close = open < 0 ? -1 : template.indexOf('}', open + 1);
            // No further '{', or a '{' with no '}' after it: the rest is copied as it is.
            if (close < 0) {
                out.append(template, at, template.length());
                break;
            }
            // Example: "{a {b}" first reads the name "a {b", which is no name, so "{" is kept and
            // the scan resumes at "a {b}", where {b} is filled.
            String name = template.substring(open + 1, close);
            if (!isName(name)) {
                // Not a placeholder: keep the brace and look again right after it.
                out.append(template, at, open + 1);
                at = open + 1;
                continue;
            }
            // A filled-in value is appended and never scanned again, so braces inside a field or
            // variable stay literal.
            out.append(template, at, open).append(resolve(name));
            at = close + 1;
        }
        return out.toString();
    }

    private String resolve(String name) {
        // The var. prefix wins, so a field whose key starts with var. cannot be reached by a
        // placeholder.
        Object value = name.startsWith(VARIABLE_PREFIX)
                ? variable(name.substring(VARIABLE_PREFIX.length())) : fields.get(name);
        return value == null ? "" : value.toString();
    }

    private static boolean isName(String name) {
        if (name.isEmpty()) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '-') {
                return false;
            }
        }
        return true;
    }
}
