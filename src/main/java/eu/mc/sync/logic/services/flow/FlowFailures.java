package eu.mc.sync.logic.services.flow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts failed runs in a row per program. After {@link #LIMIT} the program is disabled, so a
 * broken flow cannot fail on every chat line forever; it runs again once the next package arrives
 * (the owner saved it), which {@link #forgetAll()} marks.
 */
public final class FlowFailures {

    /** Failures in a row that disable a program. */
    static final int LIMIT = 5;

    private final Map<String, Integer> inRow = new HashMap<String, Integer>();
    private final Set<String> disabled = new HashSet<String>();

    synchronized boolean isDisabled(String program) {
        return disabled.contains(program);
    }

    /** A run went through: the row is broken. */
    synchronized void succeeded(String program) {
        // Only an unbroken row counts: four failures, a success, then four more failures never
        // disable the program.
        inRow.remove(program);
    }

    /**
     * Counts a failure.
     *
     * @return true exactly when this failure disabled the program, so it is logged once
     */
    synchronized boolean failed(String program) {
        Integer before = inRow.get(program);
        int count = before == null ? 1 : before + 1;
        inRow.put(program, count);
        // The count goes on after the limit, but disabled.add is true only the first time, so
        // later failures return false.
        return count >= LIMIT && disabled.add(program);
    }

    /** A new package: every program gets a clean slate. */
    synchronized void forgetAll() {
        inRow.clear();
        disabled.clear();
    }
}
