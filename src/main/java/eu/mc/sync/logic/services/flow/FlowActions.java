package eu.mc.sync.logic.services.flow;

import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.platform.CommandOutcome;

/** What a flow's blocks can do on the server; {@link ServerFlowActions} is the real one. */
public interface FlowActions {

    /** Sends a chat line to the players. */
    void broadcast(String text);

    /**
     * Runs a console command.
     *
     * @throws FlowLimitExceeded with {@link FlowRefusal#COMMAND_REFUSED} when the command policy
     *                           does not allow it
     */
    CommandOutcome runCommand(String command);

    /** Makes an HTTP call under {@code http.mode}; a refused or failed call is a result too. */
    HttpResultTO callHttp(String method, String url, String body);
}
