package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * Where {@link RemoteCommandService} gets the commands issued from Discord and delivers their
 * results - the relay's API in the plugin, a plain fake in tests.
 */
public interface CommandTransport {

    /**
     * The commands waiting for this server.
     *
     * @return the pending commands; empty, or null, when there are none or they cannot be had now
     */
    List<ServerCommandTO> fetchPending();

    /**
     * Delivers the result of one command.
     *
     * @return false when it is not certain that the result arrived
     */
    boolean report(String commandId, CommandResultTO result);
}
