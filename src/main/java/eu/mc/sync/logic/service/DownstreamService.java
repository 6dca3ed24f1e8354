package eu.mc.sync.logic.service;

import eu.mc.sync.logic.services.general.Deadline;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

/**
 * Fetches messages from Discord and broadcasts them into Minecraft chat,
 * driving a self-scheduling task via {@link SchedulerService}.
 */
public class DownstreamService {

    /**
     * How often, in seconds, a connected stream is checked again.
     */
    static final int STREAM_IDLE_CHECK_SECONDS = 15;
    /** No connection broadcast as yet -- also the disconnect sentinel. */
    private static final long NOTHING_CAUGHT_UP = -1L;

    /**
     * The same DiscordApi the caller holds; shutdown() here shuts it down for everyone.
     */
    private final DiscordApi api;
    private final SchedulerService scheduler;

    /** The connection generation {@link #fetchOnce} last broadcast from, or
     *  {@link #NOTHING_CAUGHT_UP} while the stream is down. A new connection is a
     *  new generation, which triggers one more broadcast. */
    private long caughtUpForConnection = NOTHING_CAUGHT_UP;

    /**
     * Nothing runs until start() is called.
     */
    public DownstreamService(PlatformAdapter platform, DiscordApi api) {
        this.api = api;
        this.scheduler = new SchedulerService(platform);
    }

    /** Connects the message stream and starts the message-fetching loop. */
    public void start() {
        api.startMessageStream();
        scheduler.startMessageFetching(new SchedulerService.SelfSchedulingTask() {
            @Override
            public int runAndSuggestDelaySeconds() {
                // Whatever fetchOnce returns becomes the delay before the next pass.
                return fetchOnce();
            }
        });
    }

    /** Stops the fetch loop and shuts the API down. */
    public void shutdown() {
        // Without a deadline, the scheduler falls back to its own 5,000 ms wait.
        api.stopWaitingForMessages();
        scheduler.shutdown();
        api.shutdown();
    }

    /** Stops the fetch loop and shuts the API down within {@code deadline}. */
    public void shutdown(Deadline deadline) {
        // A long poll in flight would hold the scheduler's wait for its whole duration.
        api.stopWaitingForMessages();
        scheduler.shutdown(deadline);
        // The API shuts down only after the loop is stopped, so no fetch pass touches it
        // afterwards.
        api.shutdown(deadline);
    }

    /**
     * One pass: while the stream is up, the first pass after each new connection
     * broadcasts once and later passes only check the stream again. While it is
     * down, messages are awaited from Discord. A return is the NEXT DELAY in seconds.
     */
    int fetchOnce() {
        if (api.isMessageStreamConnected()) {
            long connection = api.messageStreamConnectCount();
            // The connect count tells reconnects apart. If it moves from 3 to 4, one broadcast
            // runs and the later passes on 4 skip it.
            if (caughtUpForConnection != connection) {
                api.broadcastMessagesFromDiscord();
                caughtUpForConnection = connection;
            }
            return STREAM_IDLE_CHECK_SECONDS;
        }
        // Cleared as the stream goes DOWN, not when it is next seen up.
        caughtUpForConnection = NOTHING_CAUGHT_UP;
        // While the stream is down, the API's await sets the next delay.
        return api.awaitMessagesFromDiscord();
    }

}
