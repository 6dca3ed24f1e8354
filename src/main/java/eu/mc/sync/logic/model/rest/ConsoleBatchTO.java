package eu.mc.sync.logic.model.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of {@code POST /v1/console}: {@code {"lines": [...], "dropped": n}}. {@code dropped} counts
 * the lines lost before these ones because the buffer was full, so the viewer knows of the gap.
 */
public final class ConsoleBatchTO {

    private final List<String> lines;
    private final long dropped;

    private ConsoleBatchTO(List<String> lines, long dropped) {
        this.lines = lines;
        this.dropped = dropped;
    }

    public static ConsoleBatchTO of(List<String> lines, long dropped) {
        // Copied so later changes to the caller's list do not reach the batch. A negative count is
        // sent as 0: -3 becomes 0.
        return new ConsoleBatchTO(lines == null ? new ArrayList<String>() : new ArrayList<String>(lines),
                Math.max(0L, dropped));
    }
}
