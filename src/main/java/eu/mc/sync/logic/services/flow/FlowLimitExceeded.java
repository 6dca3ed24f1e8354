package eu.mc.sync.logic.services.flow;

/**
 * Ends a run because a limit refused it. Unlike any other exception in a run, this is the
 * server's rule working as meant, not a fault: it is reported by its code only and never goes to
 * the error reporter.
 */
public final class FlowLimitExceeded extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The code the run report carries; the detail message is what the interpreter logs for a
     * refused command.
     */
    private final FlowRefusal refusal;

    public FlowLimitExceeded(FlowRefusal refusal, String detail) {
        super(detail);
        this.refusal = refusal;
    }

    public FlowRefusal refusal() {
        return refusal;
    }
}
