package eu.mc.sync.rest.stream;

/**
 * What the event stream does when the relay announces that flow commands or flow programs changed.
 *
 * <p>The stream only carries the news, not the definitions: each nudge makes the owning service fetch
 * the new state at once instead of waiting for its next poll.
 */
public final class StreamNudges {

    /**
     * Either may be null; the matching event is then dropped.
     */
    private final Runnable flowCommandsChanged;
    private final Runnable flowProgramsChanged;

    /**
     * @param flowCommandsChanged run on a {@code flow_commands} event; may be null to ignore them
     * @param flowProgramsChanged run on a {@code flow_programs} event; may be null to ignore them
     */
    public StreamNudges(Runnable flowCommandsChanged, Runnable flowProgramsChanged) {
        this.flowCommandsChanged = flowCommandsChanged;
        this.flowProgramsChanged = flowProgramsChanged;
    }

    /** The relay's flow command definitions changed. */
    public void flowCommandsChanged() {
        // The runnable runs on the calling thread, so that caller waits until it returns.
        if (flowCommandsChanged != null) {
            flowCommandsChanged.run();
        }
    }

    /** The flow programs assigned to this server changed. */
    public void flowProgramsChanged() {
        if (flowProgramsChanged != null) {
            flowProgramsChanged.run();
        }
    }
}
