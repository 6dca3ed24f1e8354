package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLException;

/**
 * Logs the outages of one kind of API call without flooding the server log.
 *
 * <p>A background loop that fails every few seconds would otherwise write the same line
 * hundreds of times. So the first failure of an outage is logged once, further failures only
 * in dev mode, and the first success afterwards once, with how long the outage lasted.</p>
 *
 * <p>One instance per operation ("sending interactions to Discord", "fetching messages from
 * Discord" ...), so each reports its own outage in words the operator understands.</p>
 */
public final class ApiOutage {

    private final PlatformAdapter platform;

    /** What failed, in words that fit "... failed" and "... works again". */
    private final String operation;

    /** Whether an outage is going on; read without the lock on the success path. */
    private volatile boolean failing;

    /** When the current outage began. */
    private long failingSince;

    /** The kinds of failure already logged during the current outage. */
    private final Set<String> loggedKinds = new HashSet<String>();

    public ApiOutage(PlatformAdapter platform, String operation) {
        this.platform = platform;
        this.operation = operation;
    }

    /** A call failed with an exception: the kind of failure is the exception's type. */
    public void failed(Exception failure) {
        // The key is the full class name, so each exception type is logged once per outage.
        failed(failure.getClass().getName(), describe(failure));
    }

    /**
     * A call failed. The first failure of an outage is logged, and so is each other kind of failure
     * that turns up while it lasts (the API coming back with "HTTP 403" needs another fix than it
     * being unreachable); repeats are left to dev mode.
     *
     * @param key     identifies the kind of failure (e.g. "HTTP 503")
     * @param message what happened, for the log
     */
    public void failed(String key, String message) {
        boolean first;
        boolean newKind;
        // The state changes under the lock and the logging happens outside it, so a slow log never
        // holds up other callers.
        synchronized (this) {
            first = !failing;
            if (first) {
                failing = true;
                failingSince = System.currentTimeMillis();
                loggedKinds.clear();
            }
            // String.valueOf turns a null key into "null" so it still counts as a kind; add()
            // returns false for a kind already logged.
            newKind = loggedKinds.add(String.valueOf(key));
        }
        if (first) {
            platform.logSevere("MC-Sync: " + operation + " failed: " + message
                    + ". Retrying in the background; the recovery will be logged.");
        } else if (newKind) {
            platform.logSevere("MC-Sync: " + operation + " still failing, now: " + message + ".");
        } else {
            platform.logDebug("MC-Sync: " + operation + " still failing: " + message);
        }
    }

    /** A call succeeded: ends the outage, if there was one, and logs how long it lasted. */
    public void recovered() {
        // Checked without the lock for the common case, then checked again under it, since another
        // thread may end the outage in between.
        if (!failing) {
            return;
        }
        long lasted;
        synchronized (this) {
            if (!failing) {
                return;
            }
            failing = false;
            loggedKinds.clear();
            // Wall-clock time: if the clock is set back the span can be negative, and duration()
            // shows that as "0s".
            lasted = System.currentTimeMillis() - failingSince;
        }
        platform.logInfo("MC-Sync: " + operation + " works again after " + duration(lasted) + ".");
    }

    /**
     * A one-line description of a failed call: the usual network failures in plain words, anything
     * else as its type and message. No stack trace; these failures are expected while the API is away.
     */
    public static String describe(Throwable failure) {
        if (failure == null) {
            return "unknown error";
        }
        String message = failure.getMessage();
        String detail = message == null || message.trim().isEmpty() ? "" : " (" + message.trim() + ")";
        if (failure instanceof UnknownHostException) {
            return "unknown host" + detail;
        }
        if (failure instanceof ConnectException || failure instanceof NoRouteToHostException) {
            return "API unreachable" + detail;
        }
        if (failure instanceof SocketTimeoutException) {
            return "timed out" + detail;
        }
        // This check follows the timeout check because SocketTimeoutException is an
        // InterruptedIOException and would otherwise be reported as "interrupted".
        if (failure instanceof InterruptedIOException) {
            return "interrupted" + detail;
        }
        if (failure instanceof SSLException) {
            return "TLS error" + detail;
        }
        return failure.getClass().getSimpleName() + detail;
    }

    /**
     * A duration in the largest two units that matter: "45s", "3m 20s", "2h 5m", "1d 4h".
     * Below one second it is "0s"; a negative span counts as none.
     */
    public static String duration(long millis) {
        // Only the two largest units are kept: 200000 ms gives "3m 20s", and 90061000 ms gives "1d
        // 1h" with the minute dropped.
        long seconds = Math.max(0, millis) / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) {
            return join(days, "d", hours % 24, "h");
        }
        if (hours > 0) {
            return join(hours, "h", minutes % 60, "m");
        }
        if (minutes > 0) {
            return join(minutes, "m", seconds % 60, "s");
        }
        return seconds + "s";
    }

    /** "2h 5m", or just "2h" when the smaller unit is zero. */
    private static String join(long big, String bigUnit, long small, String smallUnit) {
        // 7200000 ms gives "2h" rather than "2h 0m".
        return small == 0 ? big + bigUnit : String.format(Locale.ROOT, "%d%s %d%s", big, bigUnit, small, smallUnit);
    }
}
