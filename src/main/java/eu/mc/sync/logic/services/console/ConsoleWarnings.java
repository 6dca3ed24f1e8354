package eu.mc.sync.logic.services.console;

import eu.mc.sync.logic.services.report.ErrorReporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Captures the server's WARNINGS and ERRORS from Log4j and hands them to a sink. Each event arrives
 * through a registered appender, so it is seen exactly once.
 *
 * <p>Limits: at most {@value #MAX_PER_MINUTE} lines per minute, each at most {@value #MAX_LENGTH}
 * characters. Lines can come from any thread, so appending must never throw; and MC-Sync must never
 * feed on its own lines.
 *
 * <p>Log4j is only reached by reflection: the appender is a java.lang.reflect dynamic proxy, so
 * nothing is needed at compile time and the plugin still starts on a server that logs some other
 * way. If the calls cannot be made, {@link #attach()} reports that and nothing is captured.
 */
public final class ConsoleWarnings {

    /**
     * These limits are enforced in consider() and allowedNow(). The drop notice from allowedNow()
     * comes on top of the 20 lines and is not counted.
     */
    static final int MAX_PER_MINUTE = 20;
    static final int MAX_LENGTH = 500;
    static final String APPENDER_NAME = "mc-sync-console-warnings";

    // Log4j's int levels for WARN and ERROR; a smaller value is more severe.
    static final int WARN = 300;
    static final int ERROR = 200;

    /**
     * Where accepted lines go. consider() checks the limits first and only then calls this.
     */
    public interface Sink { void line(String level, String text); }

    /** Time source; replaceable in tests. */
    interface Clock { long millis(); }

    private final Sink sink;
    private final Clock clock;
    /** Guards against re-entrant calls of the appender (see capture()). */
    private final ThreadLocal<Boolean> inside = new ThreadLocal<>();
    /** Appender and root logger are kept so detach() can remove the appender again. */
    private volatile Object appender;
    private volatile Object rootLogger;

    private long windowStart;
    private int sentInWindow;
    private boolean saidThatItIsDropping;

    public ConsoleWarnings(Sink sink) {
        this(sink, new Clock() {
            @Override public long millis() { return System.currentTimeMillis(); }
        });
    }

    ConsoleWarnings(Sink sink, Clock clock) {
        this.sink = sink;
        this.clock = clock;
    }

    /**
     * Registers the appender at the root logger. False = no Log4j here or the calls do not work;
     * calling twice is harmless and keeps the old registration.
     */
    public synchronized boolean attach() {
        // A second attach() returns true without registering another proxy, so each event still
        // reaches capture() only once.
        if (appender != null) {
            return true;
        }
        try {
            Class<?> loggerClass = Class.forName("org.apache.logging.log4j.core.Logger");
            Class<?> logManager = Class.forName("org.apache.logging.log4j.LogManager");
            Object root = logManager.getMethod("getRootLogger").invoke(null);
            // Only the core Logger has addAppender(Appender). Any other root logger leaves both
            // fields null, and nothing is captured.
            if (!loggerClass.isInstance(root)) {
                return false; // not a Log4j core logger, nothing to register at
            }
            Class<?> appenderClass = Class.forName("org.apache.logging.log4j.core.Appender");
            // The proxy is defined in the Appender interface's own class loader, so it is an
            // instance of the same interface type the server's Log4j checks against.
            Object proxy = Proxy.newProxyInstance(appenderClass.getClassLoader(),
                    new Class[] { appenderClass }, new Handler());
            loggerClass.getMethod("addAppender", appenderClass).invoke(root, proxy);
            rootLogger = root;
            appender = proxy;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Deregisters the appender from the root logger. */
    public synchronized void detach() {
        Object attached = appender;
        Object root = rootLogger;
        // The fields are cleared before the removal. Even if removeAppender fails, a later
        // attach() then registers afresh instead of returning early.
        appender = null;
        rootLogger = null;
        if (attached == null || root == null) {
            return;
        }
        try {
            Class<?> appenderClass = Class.forName("org.apache.logging.log4j.core.Appender");
            root.getClass().getMethod("removeAppender", appenderClass).invoke(root, attached);
        } catch (Throwable ignored) {}
    }

    /**
     * Decides about one line and hands it to the sink. Non-WARN/ERROR, empty and our own lines (an
     * infinite feedback loop otherwise) are dropped.
     */
    void consider(int intLevel, String loggerName, String text) {
        // Larger Log4j numbers are less severe. INFO (400) and DEBUG (500) end here, while FATAL
        // (100) passes and goes out as SEVERE.
        if (intLevel > WARN || text == null || text.isEmpty()) {
            return;
        }
        if (isOwn(loggerName, text)) {
            return;
        }
        if (!allowedNow()) {
            return;
        }
        String payload = text.length() <= MAX_LENGTH
                ? text : text.substring(0, MAX_LENGTH - 1) + "…";
        sink.line(intLevel <= ERROR ? "SEVERE" : "WARNING", payload);
    }

    private static boolean isOwn(String loggerName, String text) {
        // Our own markers at the start of a line; the logger name is checked as a fallback.
        return text.startsWith("MC-Sync")
                || text.startsWith("[MC-Sync]")
                || (loggerName != null
                        && (loggerName.equalsIgnoreCase("mc-sync")
                                || loggerName.startsWith("eu.mc.sync")));
    }

    /**
     * Throughput limit. When it kicks in it announces this itself once per minute — otherwise a log
     * flood on the server would look as if everything were quiet.
     */
    private synchronized boolean allowedNow() {
        long now = clock.millis();
        // These are fixed one-minute windows, not a sliding one. A reset only happens once more
        // than 60,000 ms have passed, so 20 lines at the end of one window and 20 at the start of
        // the next can go out within a few seconds.
        if (now - windowStart > 60_000L) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            // The notice goes straight to the sink, not through the log, and it starts with
            // "MC-Sync", which isOwn() would drop anyway. It is sent while this object's lock is
            // held.
            sink.line("WARNING", "MC-Sync: More than " + MAX_PER_MINUTE
                    + " log lines in one minute. Further lines this minute are only in the server log.");
        }
        return false;
    }

    private void capture(Object event) {
        // inside stays set for all of the handling below. If the sink or the error reporter logs
        // on this thread, that nested append lands here and is dropped instead of recursing.
        if (event == null || Boolean.TRUE.equals(inside.get())) {
            // Null events and re-entrant calls from our own handling are ignored.
            return;
        }
        if (ConsoleTap.CONSOLE_THREAD.equals(Thread.currentThread().getName())) {
            // Lines logged on our own console thread are skipped to avoid a loop.
            return;
        }
        inside.set(Boolean.TRUE);
        try {
            // The level as Log4j's int value (see ConsoleEvent).
            int intLevel = ConsoleEvent.intLevel(event);
            if (intLevel > WARN) {
                return; // cheap, before text() has to render the message
            }
            Object loggerName = event.getClass().getMethod("getLoggerName").invoke(event);
            // text() also renders the parameterized message — its errors are caught here and must
            // never reach the server's logging.
            consider(intLevel, loggerName == null ? null : loggerName.toString(),
                    ConsoleEvent.text(event));
            // Errors with an attached throwable also go to the error reporter.
            if (intLevel <= ERROR) {
                // This applies only to ERROR and more severe levels and does not depend on the
                // rate limit in consider(). A throttled line still has its throwable reported.
                Object thrown = event.getClass().getMethod("getThrown").invoke(event);
                if (thrown instanceof Throwable) {
                    ErrorReporter.capture("log", (Throwable) thrown);
                }
            }
        } catch (Throwable ignored) {
            // never throw back into the server's logging
        } finally {
            // remove() rather than set(false), so no value is left behind on the server's logging
            // threads.
            inside.remove();
        }
    }

    /** Answers the Appender interface calls of the proxy; append() is forwarded to capture(). */
    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // Appender.append(LogEvent) takes exactly one argument. Any other shape falls through
            // to the answers below.
            if ("append".equals(name) && args != null && args.length == 1) {
                capture(args[0]);
                return null;
            }
            if ("getName".equals(name) || "toString".equals(name)) {
                return APPENDER_NAME;
            }
            if ("isStarted".equals(name) || "ignoreExceptions".equals(name)) {
                return Boolean.TRUE;
            }
            if ("isStopped".equals(name)) {
                return Boolean.FALSE;
            }
            if ("getState".equals(name)) {
                return AppenderAnswers.startedState();
            }
            // Identity equality and a matching identity hashCode let removeAppender() in detach()
            // find this proxy again.
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            // Every other Appender method, such as start, stop or the layout getters, gets a
            // neutral value for its return type.
            return AppenderAnswers.emptyAnswer(method.getReturnType());
        }
    }
}
