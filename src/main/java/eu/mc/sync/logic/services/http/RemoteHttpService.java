package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.logic.services.general.Worker;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;

/**
 * Executes outbound HTTP requests issued by flows.
 *
 * Requests are either submitted directly or fetched as pending from the transport, executed
 * here after passing the policy, and their results are reported back through the transport.
 * A duplicate of a request already handled is dropped so it never runs twice.
 */
public class RemoteHttpService {

    /** Longest the background worker is allowed to keep running after shutdown is requested. */
    static final int SHUTDOWN_TIMEOUT_SECONDS = 12;

    private final PlatformAdapter platform;

    private final HttpTransport transport;

    private final HttpPolicy policy;

    private final HttpCaller caller;

    /**
     * Single background worker for both submitted requests and on-demand polls, so they run
     * strictly serialized.
     */
    private final Worker worker = new Worker("mc-sync-http");

    /** Recently executed request ids, so a duplicate is dropped rather than run twice. */
    private final RecentIds handled = new RecentIds();

    public RemoteHttpService(PlatformAdapter platform, HttpTransport transport) {
        this(platform, transport,
                new HttpPolicy(platform.getHttpMode(), platform.getAllowedHttpHosts()), new HttpCaller());
    }

    RemoteHttpService(PlatformAdapter platform, HttpTransport transport, HttpPolicy policy, HttpCaller caller) {
        this.platform = platform;
        this.transport = transport;
        this.policy = policy;
        this.caller = caller;
    }

    public boolean isEnabled() {
        return policy.isEnabled();
    }

    /**
     * Hand a request to the background worker so it is executed off the calling thread.
     * A missing or incomplete request is ignored.
     */
    public void submit(final HttpRequestTO request) {
        // Rejected here on the caller's thread, so nothing null or incomplete reaches execute.
        if (request == null || !request.isComplete()) {
            return;
        }
        // A false return means the worker refused the job; the request is dropped and only logged
        // at debug level.
        if (!worker.submit(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        })) {
            platform.logDebug("Request ignored: server is shutting down.");
        }
    }

    /**
     * Fetch the pending requests and execute them, on the background worker so callers never
     * block on the round trip.
     */
    public void drainPending() {
        // Disabled policy skips the fetch entirely; directly submitted requests are instead
        // refused by the policy check in callHere.
        if (!policy.isEnabled()) {
            return;
        }
        if (!worker.submit(new Runnable() {
            @Override
            public void run() {
                fetchAndExecute();
            }
        })) {
            platform.logDebug("Request polling skipped: server is shutting down.");
        }
    }

    /**
     * Stop accepting new requests and wait for in-flight ones, up to
     * {@link #SHUTDOWN_TIMEOUT_SECONDS}.
     */
    public void shutdown() {
        worker.shutdown(SHUTDOWN_TIMEOUT_SECONDS);
    }

    public void shutdown(Deadline deadline) {
        // The per-step cap is 12,000 ms; with 3 s left on the deadline the worker gets 3,000 ms,
        // and 0 once it is over.
        worker.shutdownWithin(deadline.remainingMillis(SHUTDOWN_TIMEOUT_SECONDS * 1000L));
    }

    /** One fetch round: execute every pending request and report back its result. */
    private void fetchAndExecute() {
        List<HttpRequestTO> pending = transport.fetchPending();
        // A null list from the transport is treated as nothing pending.
        if (pending == null) {
            return;
        }
        for (HttpRequestTO request : pending) {
            // Bad entries are skipped one by one; the rest of the batch still runs.
            if (request != null && request.isComplete()) {
                execute(request);
            }
        }
    }

    /** Execute one request here and report the result back through the transport. */
    void execute(HttpRequestTO request) {
        // The id is recorded before the call, so a refused or failed request still counts as
        // handled and a redelivery will not retry it. Null ids always pass, and only the last 128
        // ids are remembered.
        if (!handled.isNew(request.getId())) {
            platform.logDebug("Skipping duplicate request " + request.getId() + ".");
            return;
        }
        // Failures thrown by the call come back as a failed result, so a new request normally gets
        // a report under its own id.
        transport.report(request.getId(), callHere(request.getMethod(), request.getUrl(), request.getBody()));
    }

    /**
     * Execute an HTTP request here after passing the policy, returning the result that should
     * be fed back to the flow. A refused request yields a forbidden result, and a failing
     * request yields a failed result rather than an exception so the flow can decide how to
     * react.
     */
    public HttpResultTO callHere(String method, String url, String body) {
        // A non-null refusal is the reason; the check comes before anything is logged as sent or
        // called.
        String refusal = policy.refuse(method, url);
        if (refusal != null) {
            platform.logInfo("Outgoing request refused (http.mode=" + policy.getMode() + "): " + refusal);
            return HttpResultTO.forbidden(refusal);
        }
        platform.logInfo("Outgoing request from a flow: " + method + " " + url);
        try {
            // Only method, url and body go to the caller; the id stays here for reporting. The
            // policy is passed along to the caller as well.
            return caller.call(new HttpRequestTO(null, method, url, body), policy);
        } catch (RuntimeException e) {
            // A message-less exception yields the text "Request failed: null".
            return HttpResultTO.failed("Request failed: " + e.getMessage());
        }
    }

}
