package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The variables of every running program, each program's set under an epoch.
 *
 * <p>The epoch names one "life" of a program's variables on the relay: when the relay resets them
 * (a new epoch), values written under the old epoch no longer count. So a package with another
 * epoch replaces the local values, while a package with the same epoch leaves them (they may hold
 * changes the relay has not seen yet). A change marks the set for the next upload
 * ({@link FlowVariableReporter}); a stale upload takes the relay's set as it is.
 *
 * <p>All access is synchronized: runs on two worker threads, the package fetch and the uploads
 * share these sets.
 */
public final class FlowVariables {

    /**
     * Keyed by program uuid.
     */
    private final Map<String, ProgramVariables> byProgram = new HashMap<String, ProgramVariables>();

    /** Takes over the variables of a new package; sets of programs no longer assigned are dropped. */
    synchronized void adoptAll(List<FlowProgram> programs) {
        Set<String> assigned = new HashSet<String>();
        for (FlowProgram program : programs) {
            assigned.add(program.uuid());
            ProgramVariables known = byProgram.get(program.uuid());
            // An unknown program, or a new epoch: the package's values replace the local ones, and
            // unsent local changes are dropped.
            if (known == null || known.epoch != program.variableEpoch()) {
                ProgramVariables fresh = new ProgramVariables(program.variableEpoch(), program.variables());
                if (known != null) {
                    // Revisions go on from the old set, so a late settled upload of it cannot
                    // reach past the new one.
                    fresh.revision = known.revision;
                    // Settled at the carried revision, so the fresh set starts out not pending;
                    // the package's own values need no upload.
                    fresh.settledRevision = known.revision;
                }
                byProgram.put(program.uuid(), fresh);
                continue;
            }
            // Same epoch: local values win, only names the program newly declares are added.
            for (Map.Entry<String, String> value : program.variables().entrySet()) {
                if (!known.values.containsKey(value.getKey())) {
                    known.values.put(value.getKey(), value.getValue());
                }
            }
        }
        // Unsent changes of dropped programs vanish, and a late settled or takeSnapshot for them
        // does nothing.
        byProgram.keySet().retainAll(assigned);
    }

    /** A variable's value, or null when the program has no such variable. */
    synchronized String get(String program, String name) {
        ProgramVariables variables = byProgram.get(program);
        return variables == null ? null : variables.values.get(name);
    }

    /**
     * Sets a variable and marks the program's set for upload. A program that is no longer
     * assigned (a run that outlived its package) has nowhere to keep it; the value is dropped.
     */
    synchronized void set(String program, String name, String value) {
        ProgramVariables variables = byProgram.get(program);
        if (variables == null) {
            return;
        }
        variables.values.put(name, value);
        // Every write counts, even one that stores the same value: pending follows the revision,
        // not the content.
        variables.revision++;
    }

    /** The sets changed since their last settled upload, each with the revision it shows. */
    synchronized List<Pending> pending() {
        List<Pending> pending = new ArrayList<Pending>();
        for (Map.Entry<String, ProgramVariables> entry : byProgram.entrySet()) {
            ProgramVariables variables = entry.getValue();
            if (variables.revision != variables.settledRevision) {
                // The snapshot is taken under the lock, so its values match the revision it
                // carries.
                pending.add(new Pending(entry.getKey(), variables.revision,
                        new FlowVariableSnapshot(variables.epoch, variables.values)));
            }
        }
        return pending;
    }

    /**
     * The upload of {@code revision} is done with (kept by the relay, or pointless to repeat).
     * A change made while it was on its way stays pending.
     */
    synchronized void settled(String program, long revision) {
        ProgramVariables variables = byProgram.get(program);
        // Only moves forward. If revision 3 is sent and a write makes it 4, settled(3) leaves the
        // set pending with 4.
        if (variables != null && variables.settledRevision < revision) {
            variables.settledRevision = revision;
        }
    }

    /** The relay refused a stale epoch: its set replaces the local one, nothing left to upload. */
    synchronized void takeSnapshot(String program, FlowVariableSnapshot current) {
        if (byProgram.containsKey(program)) {
            // The containsKey check keeps a program dropped meanwhile from coming back. The new
            // set starts at revision 0, settled 0, so it is not pending.
            byProgram.put(program, new ProgramVariables(current.epoch(), current.values()));
        }
    }

    /** One program's set. */
    private static final class ProgramVariables {

        private final long epoch;
        private final Map<String, String> values;
        /** Counts the changes; the set is pending while it differs from {@link #settledRevision}. */
        private long revision;
        private long settledRevision;

        /**
         * Copied, so writes through set never reach the package's or the snapshot's map.
         */
        private ProgramVariables(long epoch, Map<String, String> values) {
            this.epoch = epoch;
            this.values = new LinkedHashMap<String, String>(values);
        }
    }

    /** A set waiting for upload. */
    static final class Pending {

        private final String program;
        private final long revision;
        private final FlowVariableSnapshot snapshot;

        private Pending(String program, long revision, FlowVariableSnapshot snapshot) {
            this.program = program;
            this.revision = revision;
            this.snapshot = snapshot;
        }

        String program() {
            return program;
        }

        long revision() {
            return revision;
        }

        FlowVariableSnapshot snapshot() {
            return snapshot;
        }
    }
}
