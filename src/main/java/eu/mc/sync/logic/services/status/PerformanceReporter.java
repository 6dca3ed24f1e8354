package eu.mc.sync.logic.services.status;

import eu.mc.sync.logic.services.report.ErrorReporter;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Samples server performance periodically and hands each non-empty sample
 * to the heartbeat sink, unless performance reporting is disabled.
 */
public final class PerformanceReporter {

    /** Sampling cadence. */
    static final int INTERVAL_SECONDS = 60;

    private final PlatformAdapter platform;
    private final Sink sink;

    private ScheduledExecutorService ticker;

    public PerformanceReporter(PlatformAdapter platform, Sink sink) {
        this.platform = platform;
        this.sink = sink;
    }

    public synchronized void start() {
        // Calling start() again while running does nothing.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-performance");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first sample comes after 60 seconds, then 60 seconds after each run ends.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                measure();
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            // The field is cleared so a later start() can schedule again.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /**
     * Takes and reports one sample, unless reporting is disabled.
     *
     * @return {@code true} when a sample was handed to the sink
     */
    boolean measure() {
        // Catching here also keeps the fixed-delay task scheduled. An escaping exception would
        // stop all future samples.
        try {
            // The setting is read on every run, so turning it on or off takes effect without a
            // restart.
            if (!platform.isPerformanceReportEnabled()) {
                return false;
            }
            PerformanceSample sample = platform.performance();
            // Null or empty samples are dropped silently, and nothing reaches the sink.
            if (sample == null || sample.isEmpty()) {
                return false;
            }
            sink.report(sample);
            return true;
        } catch (RuntimeException e) {
            // Sampling must never disturb the rest of the client.
            platform.logDebug("Could not collect performance data: " + e);
            ErrorReporter.capture("performance", e);
            return false;
        }
    }

    /** The heartbeat transport. */
    public interface Sink {
        void report(PerformanceSample sample);
    }
}
