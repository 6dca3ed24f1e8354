package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the commands issued from Discord and reports their results back:
 * {@code GET /commands} to fetch, {@code POST /commands/{id}} to report - the command counterpart
 * of {@link RemoteHttpRequestService}.
 *
 * <p>It never throws, an outage just means there is nothing to do until the API is
 * reachable again.</p>
 */
public class CommandService implements CommandTransport {

    /** Pause before a second try at reporting. */
    static final long REPORT_RETRY_DELAY_MS = 500;

    private static final Type COMMAND_LIST = new TypeToken<List<ServerCommandTO>>() {}.getType();

    private final PlatformAdapter platform;

    private final Gson gson;

    private final HttpConnectionService connections;

    private final HttpResponseReader responseReader;

    private final ApiOutage outage;

    public CommandService(PlatformAdapter platform, Gson gson,
                          HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.outage = new ApiOutage(platform, "fetching pending commands");
    }

    /**
     * Fetches the pending commands, an empty list on any failure.
     */
    @Override
    public List<ServerCommandTO> fetchPending() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/commands").toURL();
            connection = connections.createGetConnection(url);

            platform.logDebug("Fetching pending commands from " + url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // Treated as nothing pending.
                outage.recovered();
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }

            outage.recovered();
            ApiErrorState.recordSuccess(platform);
            return parseCommands(connection);
        } catch (Exception e) {
            outage.failed(e);
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports the result of one command.
     *
     * <p>{@code false} when it is not certain that the result arrived.</p>
     */
    @Override
    public boolean report(String commandId, CommandResultTO result) {
        if (commandId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(commandId, result)) {
            return true;
        }
        // One retry after a short pause: the command has run, its result is worth a second try -
        // unless the token was just rejected, which a second try cannot change.
        if (ApiErrorState.isRejected() || !sleep(REPORT_RETRY_DELAY_MS)) {
            return false;
        }
        boolean delivered = send(commandId, result);
        if (!delivered) {
            platform.logSevere("Could not report the result of command " + commandId + ".");
        }
        return delivered;
    }

    /** Performs {@code POST /commands/{id}}, {@code true} when nothing is left to report. */
    private boolean send(String commandId, CommandResultTO result) {
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/commands/" + UrlIds.encode(commandId)).toURL();
            connection = connections.createPostConnection(url);

            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);

            OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                stream.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);

            if (responseCode >= 200 && responseCode < 300) {
                ApiErrorState.recordSuccess(platform);
                return true;
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // The bot no longer holds the command, nothing is left to report.
                platform.logDebug("Command " + commandId + " is no longer pending on the bot.");
                return true;
            }
            String error = responseReader.drainError(connection);
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A second try cannot succeed; the state pauses every other call as well.
                ApiErrorState.markAuthenticationFailed(platform);
                return false;
            }
            platform.logDebug("Command result rejected: HTTP " + responseCode + " " + error);
            return false;
        } catch (Exception e) {
            // The request might already have reached the service and only the answer got lost.
            platform.logDebug("Could not send command result: " + ApiOutage.describe(e));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<ServerCommandTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        String body = responseReader.drainError(connection);

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            ApiErrorState.markAuthenticationFailed(platform);
        } else {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode
                    + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }

        return Collections.emptyList();
    }

    private List<ServerCommandTO> parseCommands(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<ServerCommandTO> commands = gson.fromJson(body, COMMAND_LIST);
        return commands == null ? new ArrayList<ServerCommandTO>() : commands;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

}
