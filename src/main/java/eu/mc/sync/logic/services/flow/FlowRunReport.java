package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of one run (or of a refused trigger), as it travels to the relay in the meta of a
 * {@code flow_run} interaction.
 */
public final class FlowRunReport {

    private final String flow;
    private final String state;
    private final int steps;
    private final long durationMillis;
    private final String error;
    private final List<String> logLines;

    /**
     * @param flow           the program's uuid
     * @param state          {@code ok}, {@code stopped} (a stop block ended it) or {@code failed}
     * @param steps          how many blocks ran
     * @param durationMillis wall-clock time of the run
     * @param error          the refusal code or {@code flow_failed}; null when the run went through
     * @param logLines       the lines the run's log blocks wrote
     */
    public FlowRunReport(String flow, String state, int steps, long durationMillis, String error,
            List<String> logLines) {
        this.flow = flow;
        this.state = state;
        this.steps = steps;
        this.durationMillis = durationMillis;
        this.error = error;
        // Copied, so lines the run logs after the report is built do not change it.
        this.logLines = Collections.unmodifiableList(new ArrayList<String>(logLines));
    }

    /**
     * The interaction meta: {@code flow}, {@code state}, {@code steps}, {@code durationMs}, and
     * {@code error} and {@code log} (lines joined by a newline) only when there are any.
     */
    public Map<String, String> meta() {
        // A LinkedHashMap keeps the keys in the order they are written: flow, state, steps,
        // durationMs, then error and log.
        Map<String, String> meta = new LinkedHashMap<String, String>();
        meta.put("flow", flow);
        meta.put("state", state);
        // The meta holds only strings, so the numbers are written as decimal text, e.g. 12 and
        // 340.
        meta.put("steps", String.valueOf(steps));
        meta.put("durationMs", String.valueOf(durationMillis));
        if (error != null) {
            meta.put("error", error);
        }
        if (!logLines.isEmpty()) {
            // For example, ["start", "done"] becomes "start\ndone".
            meta.put("log", String.join("\n", logLines));
        }
        return meta;
    }
}
