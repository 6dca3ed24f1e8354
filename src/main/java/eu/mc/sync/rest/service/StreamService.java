package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.logic.services.http.RemoteHttpService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.stream.SessionOutcome;
import eu.mc.sync.rest.stream.StreamCursor;
import eu.mc.sync.rest.stream.StreamNudges;
import eu.mc.sync.rest.stream.StreamSession;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Keeps the relay's live event stream open on one background thread.
 *
 * <p>Each pass of the loop opens a {@link StreamSession}, reads it until the relay closes it, and then
 * reconnects from the last event handed over (the {@link StreamCursor} outlives the sessions, so a
 * reconnect resumes where the last one stopped and a poison event stays counted). While the stream is
 * down {@link eu.mc.sync.logic.service.DownstreamService} polls instead; every new connection bumps
 * {@link #connectCount()} so it catches up once by polling what arrived in between.
 *
 * <p>How the loop waits depends on how the relay answered:
 * <ul>
 *   <li>unreachable, or closed: exponential backoff, reset once a stream has stayed up for a while;</li>
 *   <li>refused: the backoff, but at least the Retry-After the relay sent;</li>
 *   <li>401: marked in {@link ApiErrorState}; the loop sends nothing until another call (the poll's
 *       probe) finds the token accepted again;</li>
 *   <li>not offered: polling carries the messages; the stream is only looked at again after
 *       {@link #UNSUPPORTED_RECHECK_MS}, in case the relay starts offering it.</li>
 * </ul>
 *
 * <p>Thread-safety: start and stop may be called from any thread; the state they and the getters share
 * is volatile or atomic.
 */
public class StreamService {

    /** First reconnect delay; doubled per failure up to {@link #MAX_RECONNECT_MS}. */
    static final long FIRST_RECONNECT_MS = 1000L;

    static final long MAX_RECONNECT_MS = 60_000L;

    /** A stream that stayed up this long was healthy: the next drop reconnects at the first delay again. */
    static final long STABLE_STREAM_MS = 30_000L;

    /** How long polling alone carries the messages after the relay said it offers no stream. */
    static final long UNSUPPORTED_RECHECK_MS = 10L * 60L * 1000L;

    /** How often a waiting loop looks again whether the token was accepted or configured meanwhile. */
    static final long STATE_CHECK_MS = 1000L;

    /** How long {@link #stop()} waits for the loop thread to end. */
    static final long STOP_WAIT_MS = 2000L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final RemoteCommandService commandService;
    private final RemoteHttpService httpService;
    private final StreamNudges nudges;

    /** Shared by all sessions of this service: the resume point and the poison-event count. */
    private final StreamCursor cursor = new StreamCursor();

    /** Only the loop thread touches it. */
    private final BackoffPolicy backoff = new BackoffPolicy(FIRST_RECONNECT_MS, MAX_RECONNECT_MS);

    private final AtomicLong connects = new AtomicLong();

    private volatile boolean running;
    private volatile boolean connected;
    private volatile Thread loop;
    private volatile StreamSession session;

    public StreamService(PlatformAdapter platform, Gson gson, HttpConnectionService connections,
                         HttpResponseReader responseReader, DiscordMessageDispatcher dispatcher,
                         RemoteCommandService commandService, RemoteHttpService httpService, StreamNudges nudges) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        this.commandService = commandService;
        this.httpService = httpService;
        this.nudges = nudges;
    }

    /** Starts the loop thread; a second call while it runs does nothing. */
    public synchronized void start() {
        if (loop != null) {
            return;
        }
        running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runLoop();
            }
        }, "mcsync-event-stream");
        thread.setDaemon(true);
        loop = thread;
        thread.start();
    }

    /**
     * Ends the loop: closes the open stream (a blocked read only ends when its socket does) and waits
     * briefly for the thread, so nothing of the plugin is left reading once it is disabled.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            running = false;
            thread = loop;
            loop = null;
        }
        StreamSession open = session;
        if (open != null) {
            open.close();
        }
        if (thread == null) {
            return;
        }
        thread.interrupt();
        try {
            thread.join(STOP_WAIT_MS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        connected = false;
    }

    /** Whether a stream is open right now. */
    public boolean isConnected() {
        return connected;
    }

    /** Events dropped as poison since the start. */
    public long skippedEvents() {
        return cursor.skippedEvents();
    }

    /** How many times a stream was opened; each new value is a new connection. */
    public long connectCount() {
        return connects.get();
    }

    private void runLoop() {
        while (running) {
            long pause;
            try {
                pause = runOnce();
            } catch (RuntimeException unexpected) {
                // A bug must not end the loop for good: polling would carry the rest of the run.
                platform.logSevere("Event stream failed: " + unexpected);
                pause = backoff.nextDelayMillis();
            }
            if (pause > 0 && !sleep(pause)) {
                return;
            }
        }
    }

    /**
     * One session: waits out a missing or rejected token, then opens and reads one stream.
     *
     * @return how long to wait before the next pass
     */
    private long runOnce() {
        if (!hasToken()) {
            // Nothing to authenticate with: opening would only earn a 401. The token may be set by a reload.
            return STATE_CHECK_MS * 5;
        }
        if (ApiErrorState.isRejected()) {
            // The other calls probe the token now and then; this loop waits for their verdict instead
            // of spending a probe of its own on every pass.
            return STATE_CHECK_MS;
        }
        StreamSession current = new StreamSession(platform, gson, connections, responseReader, dispatcher,
                cursor, commandService, httpService, nudges);
        session = current;
        try {
            SessionOutcome outcome = current.open();
            if (!running) {
                return 0;
            }
            switch (outcome) {
                case CONNECTED:
                    return read(current);
                case UNAUTHORIZED:
                    ApiErrorState.markAuthenticationFailed(platform);
                    return STATE_CHECK_MS;
                case UNSUPPORTED:
                    backoff.reset();
                    return UNSUPPORTED_RECHECK_MS;
                default:
                    return Math.max(current.retryAfterMillis(), backoff.nextDelayMillis());
            }
        } catch (IOException interrupted) {
            // Unreachable, a dropped connection, or a hand-over the session already logged.
            if (running) {
                platform.logDebug("Event stream interrupted: " + ApiOutage.describe(interrupted));
            }
            return backoff.nextDelayMillis();
        } finally {
            connected = false;
            session = null;
            current.close();
        }
    }

    /** Reads an open stream until it ends; a stream that was up long enough resets the backoff. */
    private long read(StreamSession current) throws IOException {
        long openedAt = System.currentTimeMillis();
        connects.incrementAndGet();
        connected = true;
        platform.logDebug("Event stream connected.");
        try {
            current.readUntilClosed(new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return running;
                }
            });
        } finally {
            connected = false;
            if (System.currentTimeMillis() - openedAt >= STABLE_STREAM_MS) {
                backoff.reset();
            }
        }
        if (running) {
            platform.logDebug("Event stream closed by the relay, reconnecting.");
        }
        return backoff.nextDelayMillis();
    }

    private boolean hasToken() {
        String token = platform.getApiToken();
        return token != null && !token.trim().isEmpty() && !HttpConnectionService.PLACEHOLDER_TOKEN.equals(token);
    }

    /** @return false once the service is stopping */
    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            // stop() interrupts to cut a long wait short
            return false;
        }
        return running;
    }
}
