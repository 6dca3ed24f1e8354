package eu.mc.sync.logic.services.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Holds the console lines between two uploads. Lines arrive from any thread that logs; one batch
 * is taken out every tick.
 *
 * <p>Bounded: past {@link #MAX_LINES} lines the <em>oldest</em> line is dropped and counted, so a
 * log flood can neither exhaust the heap nor stall the server, and what is kept is always the most
 * recent part of the log. The count travels with the next batch, so the viewer sees that lines
 * are missing. While nobody watches the buffer therefore holds the last lines before a window
 * opens; {@link #forgetDropped()} lets a new window start without the drops from before it.
 */
public final class ConsoleBuffer {

    /** Lines kept at most between two drains. */
    static final int MAX_LINES = 500;
    /** Longer lines are cut here, so a single huge line cannot make a batch huge. */
    static final int MAX_LINE_LENGTH = 2000;

    private final int capacity;
    private final Deque<String> lines = new ArrayDeque<String>();
    private long dropped;

    public ConsoleBuffer() {
        this(MAX_LINES);
    }

    ConsoleBuffer(int capacity) {
        // A capacity of 0 or less becomes 1, so add can always keep the newest line.
        this.capacity = Math.max(1, capacity);
    }

    /** Appends one line; drops (and counts) the oldest line when the buffer is full. */
    public synchronized void add(String line) {
        if (line == null) {
            return;
        }
        if (line.length() > MAX_LINE_LENGTH) {
            // Cut to MAX_LINE_LENGTH - 1 characters plus the ellipsis, giving exactly
            // MAX_LINE_LENGTH. A line of exactly 2000 characters stays whole.
            line = line.substring(0, MAX_LINE_LENGTH - 1) + "…";
        }
        // Removing before adding keeps the size at most capacity.
        if (lines.size() >= capacity) {
            lines.removeFirst();
            dropped++;
        }
        lines.addLast(line);
    }

    /** Takes out everything held, with the number of lines dropped since the last drain. */
    public synchronized Batch drain() {
        // Copied before clearing, so the batch is never affected by lines added later.
        Batch batch = new Batch(new ArrayList<String>(lines), dropped);
        lines.clear();
        dropped = 0;
        return batch;
    }

    /** Resets the drop count without touching the lines held. */
    public synchronized void forgetDropped() {
        // The held lines stay, so a new window still sees the latest log.
        dropped = 0;
    }

    /** The lines of one upload and how many were lost before them. */
    public static final class Batch {

        private final List<String> lines;
        private final long dropped;

        Batch(List<String> lines, long dropped) {
            this.lines = Collections.unmodifiableList(lines);
            this.dropped = dropped;
        }

        public List<String> lines() {
            return lines;
        }

        public long dropped() {
            return dropped;
        }

        /** True when there is neither a line nor a drop to report. */
        public boolean isEmpty() {
            return lines.isEmpty() && dropped == 0;
        }
    }
}
