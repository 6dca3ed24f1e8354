package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Reports the server's capabilities as meta entries.
 *
 * <p>Capabilities are sent as {@code f.<feature>} meta entries whose value
 * reads {@code yes} or {@code no:<reason>}. {@code i.*} entries carry
 * version info.
 *
 * <p>Timing: the first report fires after a short delay. After that, a
 * ten-minute check resends only when the values changed, with a six-hour
 * refresh on top.
 */
public final class CapabilityReporter {

    /** Delay until the first report. */
    static final int FIRST_SECONDS = 90;
    /** Interval between change checks. */
    static final int CHECK_MINUTES = 10;
    /** Interval after which an unchanged set is resent. */
    static final int REFRESH_HOURS = 6;

    /**
     * Null until start() runs and again after stop(); only one executor exists at a time.
     */
    private final PlatformAdapter platform;
    private final Source source;
    private final Sink sink;

    private ScheduledExecutorService ticker;
    private Map<String, String> lastSent;
    private long lastSentAt;

    public CapabilityReporter(PlatformAdapter platform, Source source, Sink sink) {
        this.platform = platform;
        this.source = source;
        this.sink = sink;
    }

    public synchronized void start() {
        // Calling start() again while running does nothing, so no second set of tasks gets
        // scheduled.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-capabilities");
                // The daemon thread does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
        ticker.schedule(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }
        }, FIRST_SECONDS, TimeUnit.SECONDS);
        // The first check runs at 90 + 600 = 690 seconds, one interval after the first report.
        // After that, each check starts 600 seconds after the previous one ends.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                report(System.currentTimeMillis());
            }
        }, FIRST_SECONDS + CHECK_MINUTES * 60L, CHECK_MINUTES * 60L, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
            // Clearing the field lets start() build a new executor. lastSent is kept, so after a
            // restart an unchanged set waits for the refresh.
            ticker = null;
        }
    }

    /** Sends a fresh set when due — a change, or the refresh interval. */
    synchronized boolean report(long now) {
        try {
            Map<String, String> current = source.collect();
            // A report is due on the first run, on any entry change (Map.equals ignores order), or
            // once 6 hours (21,600,000 ms) have passed since the last send.
            boolean due = lastSent == null || !lastSent.equals(current)
                    || now - lastSentAt >= TimeUnit.HOURS.toMillis(REFRESH_HOURS);
            if (!due) {
                return false;
            }
            sink.send(current);
            // State is updated only after send returns, so a throwing sink leaves the set due and
            // the next check retries it.
            lastSent = current;
            lastSentAt = now;
            return true;
        } catch (RuntimeException e) {
            // Catching here keeps the periodic task alive. An exception escaping a scheduled task
            // cancels all its later runs.
            platform.logDebug("Could not collect capabilities: " + e);
            ErrorReporter.capture("capabilities", e);
            return false;
        }
    }

    /** The meta values to report. */
    public interface Source {
        Map<String, String> collect();
    }

    /** The heartbeat transport. */
    public interface Sink {
        void send(Map<String, String> meta);
    }
}
