package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which timed programs are due on a tick of the minute clock. A program runs on the first
 * tick that sees it, then whenever its interval has passed since its last run. Ticks are at least a
 * minute apart, so an interval of one minute runs on every tick.
 */
final class FlowSchedule {

    /** A tick that comes a little early still counts (timer granularity). */
    private static final long SLACK_MILLIS = 1_000L;

    /**
     * Keyed by program uuid.
     */
    private final Map<String, Long> lastRun = new HashMap<String, Long>();

    synchronized List<FlowProgram> due(List<FlowProgram> timed, long now) {
        List<FlowProgram> due = new ArrayList<FlowProgram>();
        Set<String> current = new HashSet<String>();
        for (FlowProgram program : timed) {
            current.add(program.uuid());
            Long last = lastRun.get(program.uuid());
            // For example, 5 minutes gives 300000 ms. With the slack, a tick 299000 ms after the
            // last run still counts.
            long interval = program.trigger().minutes() * 60_000L;
            if (last == null || now - last >= interval - SLACK_MILLIS) {
                // The tick's own time is recorded, not last plus interval, so a late tick pushes
                // the following runs later.
                lastRun.put(program.uuid(), now);
                due.add(program);
            }
        }
        // Programs that left the package are forgotten; if they come back, they start afresh.
        lastRun.keySet().retainAll(current);
        return due;
    }
}
