package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.util.List;

/**
 * The relay's side of the outgoing HTTP requests: the list of pending ones, and where their results
 * go. An interface so {@link RemoteHttpService} can be run without the relay.
 */
public interface HttpTransport {

    /** The requests waiting to be run here; empty (or null) when there are none or on failure. */
    List<HttpRequestTO> fetchPending();

    /** Reports the result of one request; false when it is not certain the result arrived. */
    boolean report(String requestId, HttpResultTO result);
}
