package eu.mc.sync.logic.services.flow;

/**
 * Why a flow run was refused or cut short by one of the limits. Only the {@link #code()} is
 * reported to the relay, so the codes are part of the wire format and must not change.
 */
public enum FlowRefusal {

    /** More runs were triggered than the run window admits; the run never started. */
    RATE_LIMIT("rate_limited"),
    /** The run took more steps than one run may take. */
    STEP_LIMIT("step_limit"),
    /** The run was still going when its deadline (60 seconds after its start) passed. */
    TIMEOUT("timeout"),
    /** A console command of the flow is not allowed by {@code commands.mode}. */
    COMMAND_REFUSED("command_refused");

    /**
     * The wire code. Constants may be renamed freely, but this text reaches the relay.
     */
    private final String code;

    FlowRefusal(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }
}
