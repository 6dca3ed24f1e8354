package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The answer of one program fetch. Two separate facts: whether the relay was reached at all
 * (which keeps the {@link FlowLease}), and whether it delivered programs to replace the running
 * ones with.
 */
public final class FlowProgramAnswer {

    private final boolean reached;
    private final List<FlowProgram> programs;

    /**
     * Three states: unreached (false, null), unchanged (true, null), and delivered (true, a list
     * or null).
     */
    private FlowProgramAnswer(boolean reached, List<FlowProgram> programs) {
        this.reached = reached;
        this.programs = programs;
    }

    /** The relay did not answer usefully: nothing changes, and the lease is not renewed. */
    public static FlowProgramAnswer unreached() {
        return new FlowProgramAnswer(false, null);
    }

    /** The relay answered that the programs are unchanged (304). */
    public static FlowProgramAnswer unchanged() {
        return new FlowProgramAnswer(true, null);
    }

    /** The relay answered; {@code programs} replace the running ones, or change nothing when null (a body that could not be read). */
    public static FlowProgramAnswer of(List<FlowProgram> programs) {
        // An empty list is a real answer and replaces the running programs with none; only null
        // keeps them.
        return new FlowProgramAnswer(true, programs == null ? null
                : Collections.unmodifiableList(new ArrayList<FlowProgram>(programs)));
    }

    /**
     * True renews the lease even when programs is null.
     */
    public boolean reached() {
        return reached;
    }

    /** The programs to run from now on, or null to keep the ones running. */
    public List<FlowProgram> programs() {
        return programs;
    }
}
