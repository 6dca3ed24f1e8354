package eu.mc.sync.rest.service;

import eu.mc.sync.logic.services.general.BackoffPolicy;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.function.LongSupplier;

/**
 * Remembers that the bot rejected the configured API token, so every place
 * that makes an authenticated REST call can stop before it sends anything.
 */
public class ApiErrorState {

    /** First revalidation probe once the token is rejected. */
    static final long FIRST_PROBE_MS = 60_000L;
    /** Growth is capped here, so probing overhead stays negligible. */
    static final long MAX_PROBE_MS = 5 * 60_000L;

    /**
     * Tests replace this clock through useClock, and reset() puts the system clock back, so a test
     * clock never outlives a reset.
     */
    private static LongSupplier clock = System::currentTimeMillis;

    /**
     * Volatile because recordSuccess, hasAuthenticationFailed and isRejected read it without the
     * monitor. The other fields are only touched while holding the class lock.
     */
    private static volatile boolean authenticationFailed = false;
    private static BackoffPolicy probes = new BackoffPolicy(FIRST_PROBE_MS, MAX_PROBE_MS);
    private static long rejectedSince;
    private static long nextProbeAt;

    private ApiErrorState() {
    }

    /**
     * Records a bot-wide {@code 401 Unauthorized}. The first occurrence logs
     * at SEVERE with a clear hint to fix the token; later ones stay quiet at
     * DEBUG. Also starts the revalidation window, so this must be called only
     * once a request has really been answered with {@code 401} and never when
     * the request could not be made at all.
     */
    public static synchronized void markAuthenticationFailed(PlatformAdapter platform) {
        long now = clock.getAsLong();
        // Only the first 401 of a rejection sets the start time and schedules the first probe. A
        // later 401, such as a probe refused again, leaves nextProbeAt as hasAuthenticationFailed
        // already moved it.
        if (!authenticationFailed) {
            authenticationFailed = true;
            rejectedSince = now;
            probes.reset();
            nextProbeAt = now + probes.nextDelayMillis();
            if (platform != null) {
                platform.logSevere("MC-Sync: API token rejected (HTTP 401). Nothing is sent to or fetched from Discord"
                        + " until it is accepted again; trying again in "
                        + ApiOutage.duration(nextProbeAt - now) + ". If this persists, check api.token in the config.");
            }
            return;
        }
        if (platform != null) {
            platform.logDebug("MC-Sync: API token still rejected (HTTP 401), next attempt in "
                    + ApiOutage.duration(Math.max(0, nextProbeAt - now)) + ".");
        }
    }

    /**
     * Leaves the rejected state after a successful call and logs how long it
     * lasted. The fast path only reads the flag, so a successful call on a
     * healthy setup never touches the monitor.
     */
    public static void recordSuccess(PlatformAdapter platform) {
        // Checked twice. The unlocked read keeps healthy calls off the monitor, and the locked
        // re-check makes two concurrent successes log the recovery only once.
        if (!authenticationFailed) {
            return;
        }
        long lasted;
        synchronized (ApiErrorState.class) {
            if (!authenticationFailed) {
                return;
            }
            authenticationFailed = false;
            probes.reset();
            lasted = clock.getAsLong() - rejectedSince;
        }
        // Logging happens outside the lock, so a slow platform logger never holds the monitor.
        if (platform != null) {
            platform.logInfo("MC-Sync: API token accepted again after "
                    + ApiOutage.duration(lasted) + ", sync resumed.");
        }
    }

    /**
     * Not a pure query. When the probe time is due, this returns false once and moves the schedule
     * forward. Use isRejected for a read without that effect.
     */
    public static boolean hasAuthenticationFailed() {
        if (!authenticationFailed) {
            return false;
        }
        // Once the probe time is reached, exactly one caller is let through and
        // the next probe is scheduled, so at most one request per interval goes
        // out while the token is rejected.
        synchronized (ApiErrorState.class) {
            if (!authenticationFailed) {
                return false;
            }
            long now = clock.getAsLong();
            if (now < nextProbeAt) {
                return true;
            }
            // The next probe is scheduled when this one is let out, not when its answer arrives. A
            // 401 answer keeps this schedule.
            nextProbeAt = now + probes.nextDelayMillis();
            return false;
        }
    }

    /** Whether the token rejection is currently known (no probing side effect). */
    public static boolean isRejected() {
        return authenticationFailed;
    }

    /** When the rejection was first observed, or {@code 0} while not rejected. */
    public static synchronized long rejectedSince() {
        return authenticationFailed ? rejectedSince : 0L;
    }

    /** Milliseconds until the next revalidation probe, or {@code 0} when accepted. */
    public static synchronized long millisUntilProbe() {
        if (!authenticationFailed) {
            return 0L;
        }
        return Math.max(0L, nextProbeAt - clock.getAsLong());
    }

    /** Clears the error state. Intended for tests and clean plugin restarts. */
    public static synchronized void reset() {
        authenticationFailed = false;
        probes = new BackoffPolicy(FIRST_PROBE_MS, MAX_PROBE_MS);
        rejectedSince = 0L;
        nextProbeAt = 0L;
        clock = System::currentTimeMillis;
    }

    /** Lets tests steer the revalidation window without waiting for real time. */
    static synchronized void useClock(LongSupplier testClock) {
        clock = testClock;
    }
}
