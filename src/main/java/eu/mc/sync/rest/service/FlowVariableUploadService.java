package eu.mc.sync.rest.service;

import com.google.gson.JsonObject;

import eu.mc.sync.logic.services.flow.FlowVariableAnswer;
import eu.mc.sync.logic.services.flow.FlowVariableParser;
import eu.mc.sync.logic.services.flow.FlowVariableSnapshot;
import eu.mc.sync.logic.services.flow.FlowVariableTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * {@link FlowVariableTransport} that talks to
 * {@code POST /v1/flow-programs/{id}/variables}.
 *
 * <p>All HTTP plumbing goes through the injected services and the
 * platform-neutral {@link PlatformAdapter} for logging; nothing here is
 * platform-specific.
 *
 * <p>A 2xx body is only drained so the keep-alive connection can be reused; a
 * {@code 409} body is read back as the bot's current variables.
 */
public class FlowVariableUploadService implements FlowVariableTransport {

    /** "Your local variables belong to a different run." */
    private static final int CONFLICT = 409;

    /** "There is no such flow", or an older API without this endpoint. */
    private static final int NOT_FOUND = 404;

    /** "The token is wrong"; see {@link ApiErrorState}. */
    private static final int UNAUTHORISED = 401;

    private final PlatformAdapter platform;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public FlowVariableUploadService(PlatformAdapter platform, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot) {
        // A timeout of 0 keeps the connection's default timeouts.
        return send(flowUuid, snapshot, 0);
    }

    @Override
    public FlowVariableAnswer send(String flowUuid, FlowVariableSnapshot snapshot, int timeoutMillis) {
        // Once the token is rejected this plugin contacts the bot only for the
        // occasional revalidation probe.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return FlowVariableAnswer.failed();
        }
        // A positive timeout overrides the connection's default timeouts.
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.flowProgramVariables(
                    UrlIds.encode(flowUuid))).toURL();
            connection = connections.createPostConnection(url);
            // The same value bounds connecting and each read separately. For example, 2000 allows
            // up to 2 s to connect plus up to 2 s waiting on each read.
            if (timeoutMillis > 0) {
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
            }

            write(connection, body(snapshot));
            return answer(connection);
        } catch (Exception e) {
            // A connection error is a normal situation, not a failure worth a
            // stack trace.
            platform.logDebug("Could not upload flow variables: " + ApiOutage.describe(e));
            return FlowVariableAnswer.failed();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Builds the JSON body from the snapshot's epoch and variables. */
    private static String body(FlowVariableSnapshot snapshot) {
        JsonObject vars = new JsonObject();
        for (Map.Entry<String, String> value : snapshot.values().entrySet()) {
            // A null value is written as JSON null, not omitted.
            vars.addProperty(value.getKey(), value.getValue());
        }
        JsonObject body = new JsonObject();
        // The epoch lets the bot detect variables from a different run and answer 409.
        body.addProperty("epoch", Long.valueOf(snapshot.epoch()));
        body.add("vars", vars);
        return body.toString();
    }

    /** Sends the body with a fixed length: its size is known before the request opens. */
    private static void write(HttpURLConnection connection, String json) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(payload, 0, payload.length);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the bot's current variables back from a refusal body.
     *
     * <p>Logs rather than fails when the body cannot be parsed; the result is
     * then {@code null}.
     */
    private FlowVariableSnapshot readBack(String refusal) {
        FlowVariableSnapshot current = FlowVariableParser.parse(refusal);
        // An empty or blank refusal gives null without a log line. Either way stale() may receive
        // null.
        if (current == null && refusal != null && !refusal.trim().isEmpty()) {
            platform.logDebug("Could not read flow variable rejection (missing 'epoch'). Body: " + refusal);
        }
        return current;
    }

    private FlowVariableAnswer answer(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        if (status >= 200 && status < 300) {
            ApiErrorState.recordSuccess(platform);
            // The body is drained only to return the keep-alive socket to the
            // pool.
            responseReader.read(connection);
            return FlowVariableAnswer.applied();
        }

        // Read before the status checks, both to free the connection and because a 409 needs this
        // body.
        String refusal = responseReader.drainError(connection);

        if (status == CONFLICT) {
            return FlowVariableAnswer.stale(readBack(refusal));
        }
        if (status == NOT_FOUND) {
            // Older bot or an unknown flow.
            return FlowVariableAnswer.unsupported();
        }
        // A 401 ends as failed like any other error, but it also starts the rejected state, which
        // gates every later call.
        if (status == UNAUTHORISED) {
            ApiErrorState.markAuthenticationFailed(platform);
        }
        // 401 / other failures: nothing was changed on the bot.
        return FlowVariableAnswer.failed();
    }
}
