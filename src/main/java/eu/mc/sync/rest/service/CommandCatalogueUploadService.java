/*
 * Uploads one page of a command catalogue to the bot API as a JSON POST and reports whether the
 * bot accepted it. Each call first asks ApiErrorState whether to go ahead. The response is passed
 * to ApiCapabilities, and its status either clears or sets the shared token-rejected state.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.CommandCatalogueTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * {@link CommandCataloguePublisher.Upload} that POSTs a catalogue page to the
 * bot API, mirroring {@link ConsoleUploadService}.
 *
 * <p>Every request is gated on {@link ApiErrorState} so an unauthorised token
 * stops catalogue uploads too, the same way it stops console and fetch traffic.
 */
public class CommandCatalogueUploadService implements CommandCataloguePublisher.Upload {

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public CommandCatalogueUploadService(PlatformAdapter platform, Gson gson, HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(int page, int pages, int total, String fingerprint, List<String> commands) {
        // While the token is rejected this returns false without opening a connection; only when a
        // probe is due does hasAuthenticationFailed let the request through.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/commands/catalogue").toURL();
            connection = connections.createPostConnection(url);

            // The body is serialised before the request opens so its exact byte count is known for
            // fixed-length streaming.
            byte[] body = gson.toJson(
                    CommandCatalogueTO.of(page, pages, total, fingerprint, commands)
            ).getBytes(StandardCharsets.UTF_8);
            // This must be set before getOutputStream, and the bytes written must match
            // body.length exactly.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body, 0, body.length);
            } finally {
                out.close();
            }

            return handleResponse(connection);
        } catch (Exception e) {
            // A failed page is not fatal; it is simply reported as not sent.
            return false;
        } finally {
            // Runs after success, a non-2xx status or an exception alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean handleResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // Capabilities are observed before the status is checked, so every answer updates them,
        // not only successes.
        ApiCapabilities.observe(connection);
        if (status >= 200 && status < 300) {
            ApiErrorState.recordSuccess(platform);
            responseReader.read(connection);
            return true;
        }
        // A 401 marks the token as rejected; any other non-2xx status just returns false and
        // leaves that state as it is.
        responseReader.drainError(connection);
        if (status == 401) {
            ApiErrorState.markAuthenticationFailed(platform);
        }
        return false;
    }
}
