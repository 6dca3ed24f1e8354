package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fetches Discord messages from the external service and hands them to the
 * {@link DiscordMessageDispatcher}.
 *
 * <p>It also signals pending commands and HTTP requests, uses long polling when the API
 * supports it and backs off from a failing API.</p>
 */
public class MessageService {

    /** Default polling interval in seconds. */
    public static final int DEFAULT_POLL_SECONDS = 5;

    /** How long one long-poll request may wait. An older API ignores the parameter. */
    static final int WAIT_SECONDS = 25;

    /** Poll interval after the API held a long-poll request. */
    static final int AFTER_WAIT_SECONDS = 1;

    /** First pause after a failed request. */
    static final long FIRST_FAILURE_PAUSE_MS = 5000;

    /** Never pause longer than this after failures. */
    static final long MAX_FAILURE_PAUSE_MS = 60000;

    /**
     * A TypeToken keeps the element type, which a plain List.class would lose for Gson.
     */
    private static final Type MESSAGE_LIST = new TypeToken<List<DiscordMessageTO>>() {}.getType();

    /** Sorts messages by creation time, oldest first. */
    private static final Comparator<DiscordMessageTO> OLDEST_FIRST = new Comparator<DiscordMessageTO>() {
        @Override
        public int compare(DiscordMessageTO left, DiscordMessageTO right) {
            // Collections.sort is stable, so messages without a time keep their arrival order at
            // the end.
            if (left.getCreated() == null || right.getCreated() == null) {
                // Messages without a time go last, so the order stays the same whichever pair is asked.
                return left.getCreated() != null ? -1 : right.getCreated() != null ? 1 : 0;
            }
            return left.getCreated().compareTo(right.getCreated());
        }
    };

    /** Default callback that does nothing. */
    private static final Runnable IGNORE_PENDING_COMMANDS = new Runnable() {
        @Override
        public void run() {
            // nothing to do
        }
    };

    private final PlatformAdapter platform;

    private final Gson gson;

    private final HttpConnectionService connections;

    private final HttpResponseReader responseReader;

    private final DiscordMessageDispatcher dispatcher;

    private final Runnable onPendingCommands;

    private final Runnable onPendingHttp;

    private final ApiOutage outage;

    /**
     * Only accessed under its own lock.
     */
    private final BackoffPolicy failures = new BackoffPolicy(FIRST_FAILURE_PAUSE_MS, MAX_FAILURE_PAUSE_MS);

    /** The long poll waiting at the API right now, so {@link #stopWaiting()} can end it. */
    private volatile HttpURLConnection waiting;

    /** Set by {@link #stopWaiting()}: the poll it ends is no outage. */
    private volatile boolean stopped;

    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher) {
        this(platform, gson, connections, responseReader, dispatcher, IGNORE_PENDING_COMMANDS, IGNORE_PENDING_COMMANDS);
    }

    /**
     * @param onPendingCommands run when the API reports pending commands
     * @param onPendingHttp     run when the API reports pending HTTP requests
     */
    public MessageService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                          HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                          Runnable onPendingCommands, Runnable onPendingHttp) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        // Null callbacks become no-ops, so broadcast never needs a null check.
        this.onPendingCommands = onPendingCommands == null ? IGNORE_PENDING_COMMANDS : onPendingCommands;
        this.onPendingHttp = onPendingHttp == null ? IGNORE_PENDING_COMMANDS : onPendingHttp;
        this.outage = new ApiOutage(platform, "fetching messages from Discord");
    }

    /** Fetches pending messages and dispatches them. */
    public int broadcastMessagesFromDiscord() {
        // Returns the API's poll hint, not the number of messages.
        return broadcast(fetchDiscordMessages(0));
    }

    /**
     * Fetches pending messages, waiting at the API if it understands long polling, and
     * dispatches them.
     *
     * @return seconds to wait before the next poll
     */
    public int awaitMessagesFromDiscord() {
        // Without long polling this is a plain immediate fetch that returns the API's interval.
        if (!ApiCapabilities.allowsLongPoll()) {
            return broadcastMessagesFromDiscord();
        }
        Fetch fetch = fetchDiscordMessages(WAIT_SECONDS);
        broadcast(fetch);
        // The held request was already the wait, so the next poll follows after 1 second, whatever
        // the hint says.
        return fetch.waited ? AFTER_WAIT_SECONDS : fetch.pollAfterSeconds;
    }

    /** Ends a long poll still waiting at the API: a thread blocked in it does not see interrupts. */
    public void stopWaiting() {
        // Set before disconnecting, so the exception from the cut poll is not reported as an
        // outage.
        stopped = true;
        HttpURLConnection open = waiting;
        if (open != null) {
            open.disconnect();
        }
    }

    /** Dispatches the {@link DiscordMessageTO}s in oldest-first order and signals pending work. */
    private int broadcast(Fetch fetch) {
        // Sorts in place, so the list must be mutable. Every Fetch is built with one.
        Collections.sort(fetch.messages, OLDEST_FIRST);

        for (DiscordMessageTO message : fetch.messages) {
            try {
                dispatcher.dispatch(message);
            } catch (RuntimeException e) {
                // A failing message must not stop the remaining ones.
                platform.logSevere("Could not show a message from Discord: " + e);
            }
        }

        // Callbacks run only after every message was dispatched, and only for positive counts.
        if (fetch.pendingCommands > 0) {
            onPendingCommands.run();
        }
        if (fetch.pendingHttp > 0) {
            onPendingHttp.run();
        }

        return fetch.pollAfterSeconds;
    }

    /**
     * Fetches pending Discord messages from the external service.
     *
     * @param waitSeconds how long the server should wait for new messages before answering,
     *                    0 asks for an immediate answer
     */
    private Fetch fetchDiscordMessages(int waitSeconds) {
        if (ApiErrorState.hasAuthenticationFailed()) {
            // Every poll would fail the same way.
            return Fetch.nothing();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI("https://api.relay.example/v1/message").toURL();
            connection = waitSeconds > 0 ? connections.createLongPollConnection(url, waitSeconds)
                    : connections.createGetConnection(url);
            // Only long polls are exposed to stopWaiting. The finally block clears this again.
            waiting = waitSeconds > 0 ? connection : null;
            logRequestIfDevMode(url, waitSeconds);

            return processMessageResponse(connection, waitSeconds);
        } catch (Exception e) {
            if (!stopped) {
                outage.failed(e);
            }
            // Pause at least the default poll interval.
            return Fetch.failed(failurePauseSeconds(DEFAULT_POLL_SECONDS));
        } finally {
            waiting = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the response of a message fetch, clears the outage on success and collects the
     * pending commands and HTTP requests the API reports.
     */
    private Fetch processMessageResponse(HttpURLConnection connection, int waitSeconds) throws Exception {
        int responseCode = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        // Read before the status check, so error answers also supply the interval used for the
        // failure pause.
        int pollAfter = PollInterval.fromResponse(connection);
        int pendingCommands = pendingCommands(connection);
        // Needs both a long-poll request and the marker header.
        boolean waited = waitSeconds > 0 && connection.getHeaderField("X-MCSync-Waited") != null;

        if (responseCode >= 200 && responseCode < 300) {
            outage.recovered();
            ApiErrorState.recordSuccess(platform);
            synchronized (failures) {
                failures.reset();
            }
            List<DiscordMessageTO> messages = parseMessages(connection);
            noteIgnoredWait(waitSeconds, waited, messages.isEmpty());
            return new Fetch(messages, pollAfter, pendingCommands, pendingHttp(connection), waited);
        }

        String body = responseReader.drainError(connection);

        // A 401 is not logged as an outage. Later fetches return nothing at once until the state
        // clears.
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            ApiErrorState.markAuthenticationFailed(platform);
        } else {
            outage.failed("HTTP " + responseCode, "API returned HTTP " + responseCode
                            + (body == null || body.trim().isEmpty() ? "" : " (" + body.trim() + ")"));
        }

        return Fetch.failed(failurePauseSeconds(pollAfter));
    }

    /**
     * How long to pause before the next poll after a failed request.
     *
     * <p>The API's hint is a floor for the backoff pause.</p>
     *
     * @return whole seconds
     */
    private int failurePauseSeconds(int suggestedSeconds) {
        long millis;
        synchronized (failures) {
            millis = failures.nextDelayMillis();
        }
        // Rounds up to whole seconds, at least 1: 5000 ms gives 5, 5001 ms gives 6, 0 ms gives 1.
        // An API hint of 10 then wins over 5.
        int seconds = (int) Math.max(1, (millis + 999) / 1000);
        return Math.max(suggestedSeconds, seconds);
    }

    /**
     * An empty answer without the waited marker to a long-poll request means the API does
     * not support long polling; regular polling is used from then on.
     */
    private void noteIgnoredWait(int waitSeconds, boolean waited, boolean empty) {
        // Only an empty answer proves the API did not wait. A non-empty one may just have had
        // messages ready.
        if (waitSeconds > 0 && !waited && empty) {
            ApiCapabilities.disableLongPoll();
            platform.logDebug("API ignored the long poll request, using the regular poll interval.");
        }
    }

    private int pendingCommands(HttpURLConnection connection) {
        return count(connection, "X-MCSync-Pending-Commands");
    }

    private int pendingHttp(HttpURLConnection connection) {
        return count(connection, "X-MCSync-Pending-Http");
    }

    /** 0 for an absent or unparsable header. */
    private int count(HttpURLConnection connection, String header) {
        String value = connection.getHeaderField(header);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            // Negative counts are clamped to 0.
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<DiscordMessageTO> parseMessages(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<DiscordMessageTO> messages = gson.fromJson(body, MESSAGE_LIST);
        // Gson yields null for an empty body.
        return messages == null ? new ArrayList<DiscordMessageTO>() : messages;
    }

    private void logRequestIfDevMode(URL url, int waitSeconds) {
        if (platform.getDevMode()) {
            platform.logInfo(waitSeconds > 0
                    ? "Sending GET request to: " + url + " (waiting up to " + waitSeconds + "s)"
                    : "Sending GET request to: " + url);
        }
    }

    /** What one fetch brought home from the API. */
    private static final class Fetch {

        private final List<DiscordMessageTO> messages;

        private final int pollAfterSeconds;

        private final int pendingCommands;

        private final int pendingHttp;

        /** The API held the long-poll request before answering. */
        private final boolean waited;

        private Fetch(List<DiscordMessageTO> messages, int pollAfterSeconds,
                      int pendingCommands, int pendingHttp, boolean waited) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
            this.pendingCommands = pendingCommands;
            this.pendingHttp = pendingHttp;
            this.waited = waited;
        }

        private static Fetch failed(int pauseSeconds) {
            // A failed fetch carries no pending counts, so no callback runs.
            return new Fetch(new ArrayList<DiscordMessageTO>(), pauseSeconds, 0, 0, false);
        }

        private static Fetch nothing() {
            // Used while authentication has failed: no request, the default interval.
            return new Fetch(new ArrayList<DiscordMessageTO>(), DEFAULT_POLL_SECONDS, 0, 0, false);
        }
    }

}
