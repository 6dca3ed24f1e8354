package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The programs running now, looked up by trigger key. Every event of the server asks
 * {@link #anyFor(String)} first, so the lookup is a plain read of an immutable map that
 * {@link #replace(List)} swaps as a whole.
 */
public final class FlowPrograms {

    /**
     * Volatile, so event threads see a fully built map once replace publishes it. Until the first
     * package arrives, every lookup finds nothing.
     */
    private volatile Map<String, List<FlowProgram>> byEvent =
            Collections.<String, List<FlowProgram>>emptyMap();
    private volatile int size;

    /** Replaces every running program with the package's. */
    void replace(List<FlowProgram> programs) {
        Map<String, List<FlowProgram>> grouped = new HashMap<String, List<FlowProgram>>();
        for (FlowProgram program : programs) {
            String event = program.trigger().event();
            List<FlowProgram> listening = grouped.get(event);
            if (listening == null) {
                listening = new ArrayList<FlowProgram>();
                grouped.put(event, listening);
            }
            listening.add(program);
        }
        for (Map.Entry<String, List<FlowProgram>> entry : grouped.entrySet()) {
            // The lists are wrapped before the map is published, so a caller of listeningFor
            // cannot change a running set. setValue during iteration leaves the map's structure
            // alone.
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        byEvent = Collections.unmodifiableMap(grouped);
        // This is written after byEvent, so for a moment a reader may pair the new map with the
        // old count.
        size = programs.size();
    }

    int size() {
        return size;
    }

    boolean anyFor(String eventKey) {
        return byEvent.containsKey(eventKey);
    }

    List<FlowProgram> listeningFor(String eventKey) {
        List<FlowProgram> listening = byEvent.get(eventKey);
        // An empty list, never null, so callers can loop without a check.
        return listening == null ? Collections.<FlowProgram>emptyList() : listening;
    }

    /** The programs on the minute clock. */
    List<FlowProgram> timed() {
        return listeningFor(FlowTriggers.INTERVAL);
    }
}
