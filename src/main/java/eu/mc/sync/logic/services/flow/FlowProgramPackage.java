package eu.mc.sync.logic.services.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed package: the block catalogue version it was written for and its programs. The programs
 * of a version this plugin does not know are not read at all (the list is empty).
 */
public final class FlowProgramPackage {

    /** The block catalogue version this plugin speaks. */
    static final int KNOWN_VERSION = 1;

    private final int version;
    private final List<FlowProgram> programs;

    FlowProgramPackage(int version, List<FlowProgram> programs) {
        this.version = version;
        // Copied and unmodifiable; for an unknown version the parser passes an empty list.
        this.programs = Collections.unmodifiableList(new ArrayList<FlowProgram>(programs));
    }

    public int version() {
        return version;
    }

    /**
     * Lets a caller tell an unknown version from a known one that simply has no programs.
     */
    public boolean isKnown() {
        return version == KNOWN_VERSION;
    }

    public List<FlowProgram> programs() {
        return programs;
    }
}
