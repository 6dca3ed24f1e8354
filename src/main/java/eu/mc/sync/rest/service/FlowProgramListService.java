package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.flow.FlowProgram;
import eu.mc.sync.logic.services.flow.FlowProgramAnswer;
import eu.mc.sync.logic.services.flow.FlowProgramPackage;
import eu.mc.sync.logic.services.flow.FlowProgramParser;
import eu.mc.sync.logic.services.flow.FlowProgramTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * {@link FlowProgramTransport} that reads {@code GET /v1/flow-programs}.
 *
 * <p>Every call carries the X-MCSync-Flow-Mode request header.
 *
 * <p>The ETag of the last accepted programs is sent as {@code If-None-Match}.
 * A 304 therefore means "unchanged" and the caller keeps what it has, so an
 * unchanged poll is a header exchange instead of the whole body.
 *
 * <p>A server that predates this endpoint answers 404; an empty list is
 * returned so the poller does not loop on an error.
 */
public class FlowProgramListService implements FlowProgramTransport {

    private static final int NOT_MODIFIED = 304;

    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    /** The ETag of the programs last accepted; {@code null} until then. */
    private volatile String etag;

    /**
     * Whether an unknown block catalogue version has already been reported,
     * so that log line does not repeat on every poll.
     */
    private volatile boolean versionReported;

    public FlowProgramListService(PlatformAdapter platform, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public FlowProgramAnswer fetchPrograms() {
        // No request goes out while the token is rejected, unless this call is the probe.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return FlowProgramAnswer.unreached();
        }
        HttpURLConnection connection = null;
        try {
            connection = open();
            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            return answer(connection, responseCode);
        } catch (Exception e) {
            // A brief network error is simply retried on the next poll.
            platform.logDebug("Could not fetch flow programs: " + ApiOutage.describe(e));
            return FlowProgramAnswer.unreached();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Opens the request with headers and ETag already set. */
    private HttpURLConnection open() throws Exception {
        URL url = new URI("https://api.relay.example/v1/flow-programs").toURL();
        HttpURLConnection connection = connections.createGetConnection(url);
        connection.setRequestProperty("X-MCSync-Flow-Mode", "on");

        // The volatile field is read once, so the check and the header use the same value.
        String known = etag;
        if (known != null && !known.isEmpty()) {
            connection.setRequestProperty("If-None-Match", known);
        }
        return connection;
    }

    /** Turns the status code into the tri-state of the contract above. */
    private FlowProgramAnswer answer(HttpURLConnection connection, int responseCode) throws Exception {
        // A 304 counts as a success, so a probe answered 304 also ends the rejected state.
        if (responseCode == NOT_MODIFIED) {
            ApiErrorState.recordSuccess(platform);
            return FlowProgramAnswer.unchanged();
        }
        // Handled before the generic failure branch, so a bot without this endpoint yields an
        // empty program list rather than unreached.
        if (responseCode == 404) {
            // An older bot without this endpoint: quiet, and the poller idles.
            return FlowProgramAnswer.of(Collections.<FlowProgram>emptyList());
        }
        if (responseCode == 401) {
            // Until the token is accepted again this plugin must not keep
            // contacting the bot; the poller stays quiet apart from its probe.
            ApiErrorState.markAuthenticationFailed(platform);
            return FlowProgramAnswer.unreached();
        }
        if (responseCode < 200 || responseCode >= 300) {
            // Any other failure leaves what already runs untouched.
            platform.logDebug("Could not fetch flow programs: HTTP " + responseCode + " " + responseReader.drainError(connection));
            return FlowProgramAnswer.unreached();
        }

        ApiErrorState.recordSuccess(platform);

        String body = responseReader.read(connection);
        // The ETag is only stored if accept keeps the programs. A response without the header
        // stores null, and the next poll sends no If-None-Match.
        return FlowProgramAnswer.of(accept(FlowProgramParser.parse(body), connection.getHeaderField("ETag")));
    }

    /**
     * Keeps the programs and remembers their ETag, or refuses both for a block
     * catalogue this plugin cannot speak.
     *
     * <p>An unknown version stops the running flows by returning an empty list.
     * The ETag is not stored in that case, so the programs are fetched in full
     * again later.
     */
    private List<FlowProgram> accept(FlowProgramPackage fetched, String tag) {
        if (fetched == null) {
            // The ETag is left as it was, so the following poll can still get a 304 for the
            // previous programs.
            return null; // unparseable body: the previous configuration stands
        }
        if (!fetched.isKnown()) {
            if (!versionReported) {
                // Never cleared, so the unknown version is logged once per instance.
                versionReported = true;
                platform.logInfo("Received flows for unknown block catalogue version "
                        + fetched.version() + ". Update MC-Sync to run them.");
            }
            return Collections.emptyList(); // stops what is running, fails nothing
        }
        // This is the only place the ETag changes. That keeps If-None-Match tied to programs that
        // were actually accepted.
        etag = tag;
        return fetched.programs();
    }
}
