package eu.mc.sync.logic.services.console;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Wires the live console together: taps the server log into a buffer and, while the watch window
 * is open, sends what it finds there in batches through {@link Upload}.
 *
 * <p>Everything here is best-effort — the server log keeps flowing unchanged either way.
 */
public final class LiveConsoleService implements ConsoleWindow {

    /** Seconds between two ticks. */
    static final int TICK_SECONDS = 2;
    /** After a failed send we wait this many cycles (about ten seconds) before trying again. */
    static final int TICKS_AFTER_FAILURE = 5;

    private final PlatformAdapter platform;
    private final Upload upload;

    private final ConsoleBuffer buffer = new ConsoleBuffer();
    private final ConsoleTap tap = new ConsoleTap(buffer);
    private final ConsoleWatch watch = new ConsoleWatch();

    private ScheduledExecutorService ticker; // set to null again on shutdown()
    private volatile boolean enabled;
    private boolean wasOpen;
    private int skipTicks;

    public LiveConsoleService(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    /** Sends a batch — true when it was delivered. */
    public interface Upload {
        boolean send(ConsoleBuffer.Batch batch);
    }

    /** Starts the tap and the forwarding — only done when it is enabled in the config. */
    public void start() {
        if (!platform.isLiveConsoleEnabled()) {
            platform.logDebug("Live console disabled in config.");
            return;
        }
        if (!tap.attach()) {
            platform.logInfo("Live console not available: could not hook into the server's logger.");
            return;
        }
        enabled = true;
        // The ticker's thread is named ConsoleTap.CONSOLE_THREAD. ConsoleWarnings.capture() skips
        // lines logged on a thread with that name, so logging from the send path does not feed
        // back into capture.
        ticker = Executors.newSingleThreadScheduledExecutor(new ConsoleThreadFactory());
        // With a fixed delay, the next tick starts two seconds after the previous one ended, so a
        // slow send never overlaps it. An exception escaping run() would end the schedule for
        // good, which is why tick() catches.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
    }

    /** Stops the tap and forwarding — server log keeps running unchanged. */
    public void shutdown() {
        // enabled goes false first, so open() refuses new windows while the tap is being removed.
        enabled = false;
        tap.detach();
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /** Opens the watch window — if the feature is actually running. */
    @Override
    public void open(int seconds) {
        if (!enabled) {
            return; // no watch window while the feature is off
        }
        watch.open(seconds);
    }

    /** True while the feature is enabled and the tap is attached. */
    @Override
    public boolean isAvailable() {
        return enabled && tap.isAttached();
    }

    /** Remaining seconds of the open window — zero when closed (mainly for tests and diagnostics). */
    public int watchedForSeconds() {
        return watch.remainingSeconds();
    }

    /**
     * The forwarding cycle. Runs every {@value #TICK_SECONDS} seconds: when the watch window has just
     * opened, the drop count from before is forgotten. While open: take a batch and send it. Closed:
     * nothing is sent.
     */
    void tick() {
        try {
            boolean open = watch.isOpen();
            // Drops are cleared only on the closed-to-open edge. wasOpen is updated even when
            // nothing is sent below.
            if (open && !wasOpen) {
                // A new window starts: drops counted before it do not belong to it.
                buffer.forgetDropped();
            }
            wasOpen = open;
            if (!open || !enabled) {
                return;
            }
            // The pause counts only ticks with an open window. Five ticks of two seconds make
            // about ten seconds, or longer if the window closes in between.
            if (skipTicks > 0) {
                skipTicks--;
                return;
            }
            ConsoleBuffer.Batch batch = buffer.drain();
            if (batch.isEmpty()) {
                return; // nothing happened — there is no reason to send an empty batch
            }
            if (!upload.send(batch)) {
                // Pause for a few ticks before the next attempt.
                skipTicks = TICKS_AFTER_FAILURE;
            }
        } catch (RuntimeException e) {
            // A tick error must never end the ticker — otherwise forwarding dies until the next
            // restart.
            platform.logDebug("Live console turn failed: " + e.getMessage());
        }
    }

    /** One name for every thread that comes from us — visible in debugging if something goes wrong. */
    private static final class ConsoleThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable run) {
            Thread t = new Thread(run, ConsoleTap.CONSOLE_THREAD);
            t.setDaemon(true); // never keeps the server alive on its own
            return t;
        }
    }
}
