package eu.mc.sync.logic.services.flow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One program's whole variable set at one moment, with the epoch it belongs to: what an upload
 * sends, and what the relay answers a stale upload with.
 */
public final class FlowVariableSnapshot {

    private final long epoch;
    private final Map<String, String> values;

    public FlowVariableSnapshot(long epoch, Map<String, String> values) {
        this.epoch = epoch;
        // Copied in insertion order, so later writes to the program's live map do not alter a
        // snapshot on its way to the relay.
        this.values = Collections.unmodifiableMap(new LinkedHashMap<String, String>(values));
    }

    public long epoch() {
        return epoch;
    }

    public Map<String, String> values() {
        return values;
    }
}
