package eu.mc.sync.logic.services.flowcommand;

import java.util.List;

/**
 * Where the relay's flow commands come from. An interface so {@link FlowCommandService} can be run
 * without the relay.
 */
public interface FlowCommandTransport {

    /**
     * @return the flow commands defined right now (empty = none), or null when the answer is not
     * worth acting on (outage, rejected token, server error), so what is registered stays
     */
    List<FlowCommandInfo> fetchCommands();
}
