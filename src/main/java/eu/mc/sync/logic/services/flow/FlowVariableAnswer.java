package eu.mc.sync.logic.services.flow;

/** What the relay made of one variable upload. */
public final class FlowVariableAnswer {

    /** The kinds of answer. */
    enum Kind {
        /** The relay keeps the values. */
        APPLIED,
        /** The epoch was stale; {@link #snapshot()} is the relay's current set (null if unreadable). */
        STALE,
        /** The relay has no such program or no such endpoint; sending again will not help. */
        UNSUPPORTED,
        /** Not delivered (network, token, server error); worth another try. */
        FAILED
    }

    private final Kind kind;
    /**
     * Set only for STALE, and it may be null even then.
     */
    private final FlowVariableSnapshot snapshot;

    /**
     * Private, so only the factories build answers, and only stale() can attach a snapshot.
     */
    private FlowVariableAnswer(Kind kind, FlowVariableSnapshot snapshot) {
        this.kind = kind;
        this.snapshot = snapshot;
    }

    public static FlowVariableAnswer applied() {
        return new FlowVariableAnswer(Kind.APPLIED, null);
    }

    public static FlowVariableAnswer stale(FlowVariableSnapshot current) {
        return new FlowVariableAnswer(Kind.STALE, current);
    }

    public static FlowVariableAnswer unsupported() {
        return new FlowVariableAnswer(Kind.UNSUPPORTED, null);
    }

    public static FlowVariableAnswer failed() {
        return new FlowVariableAnswer(Kind.FAILED, null);
    }

    /**
     * Package-private: only the flow services read the kind.
     */
    Kind kind() {
        return kind;
    }

    FlowVariableSnapshot snapshot() {
        return snapshot;
    }
}
