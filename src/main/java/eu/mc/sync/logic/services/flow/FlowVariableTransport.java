package eu.mc.sync.logic.services.flow;

/** How a program's variables reach the relay ({@code POST /v1/flow-programs/{uuid}/variables}). */
public interface FlowVariableTransport {

    /** Uploads with the connection's usual timeouts. */
    FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot);

    /** Uploads within {@code timeoutMillis} when it is positive, e.g. while the server stops. */
    FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot, int timeoutMillis);
}
