package eu.mc.sync.logic.services.console;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Copies every line of the server log into a {@link ConsoleBuffer}, formatted as the server console
 * shows it ({@code [12:34:56 INFO]: text}), for the live console.
 *
 * <p>Hooked in the way {@link ConsoleWarnings} is: a dynamic-proxy appender at Log4j's root logger,
 * reached by reflection only, so the plugin still starts where the server logs some other way;
 * {@link #attach()} then answers false. The appender must never throw back into the server's
 * logging and must not feed on itself: lines logged on the console's own upload thread are
 * skipped, because uploading them would make every upload produce the next one.
 */
public final class ConsoleTap {

    static final String APPENDER_NAME = "mc-sync-live-console";
    /** The thread LiveConsoleService uploads from. */
    static final String CONSOLE_THREAD = "mc-sync-console";
    /** Stack trace lines kept per event; the head of a trace says what happened. */
    static final int MAX_TRACE_LINES = 30;

    private final ConsoleBuffer buffer;
    /** Guards against re-entrant calls of the appender, as in ConsoleWarnings. */
    private final ThreadLocal<Boolean> inside = new ThreadLocal<Boolean>();
    /** Not thread-safe, so one per logging thread. */
    private final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };
    /** Appender and root logger are kept so detach() can remove the appender again. */
    private volatile Object appender;
    private volatile Object rootLogger;

    public ConsoleTap(ConsoleBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Registers the appender at the root logger. False = no Log4j here or the calls do not work;
     * calling twice is harmless and keeps the old registration.
     */
    public synchronized boolean attach() {
        // Already attached: a second call adds no second appender.
        if (appender != null) {
            return true;
        }
        try {
            Class<?> loggerClass = Class.forName("org.apache.logging.log4j.core.Logger");
            Class<?> logManager = Class.forName("org.apache.logging.log4j.LogManager");
            Object root = logManager.getMethod("getRootLogger").invoke(null);
            // The API can be backed by a logging implementation other than Log4j core, whose root
            // logger takes no appender.
            if (!loggerClass.isInstance(root)) {
                return false; // not a Log4j core logger, nothing to register at
            }
            Class<?> appenderClass = Class.forName("org.apache.logging.log4j.core.Appender");
            // The proxy is defined in the Appender's class loader so it implements the very
            // interface Log4j checks against.
            Object proxy = Proxy.newProxyInstance(appenderClass.getClassLoader(),
                    new Class[] { appenderClass }, new Handler());
            loggerClass.getMethod("addAppender", appenderClass).invoke(root, proxy);
            // Stored only after addAppender succeeded, so a failed attempt can be retried by
            // calling attach again.
            rootLogger = root;
            appender = proxy;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Deregisters the appender; the server log itself is not touched. */
    public synchronized void detach() {
        Object attached = appender;
        Object root = rootLogger;
        // Cleared before removing, so isAttached reports false even if the removal fails.
        appender = null;
        rootLogger = null;
        if (attached == null || root == null) {
            return;
        }
        try {
            Class<?> appenderClass = Class.forName("org.apache.logging.log4j.core.Appender");
            root.getClass().getMethod("removeAppender", appenderClass).invoke(root, attached);
        } catch (Throwable ignored) {
            // the logger may be gone already; nothing else to undo
        }
    }

    public boolean isAttached() {
        return appender != null;
    }

    private void capture(Object event) {
        // The guard drops events that capture itself causes on the same thread, so an event logged
        // while capturing cannot recurse.
        if (event == null || Boolean.TRUE.equals(inside.get())
                || CONSOLE_THREAD.equals(Thread.currentThread().getName())) {
            return;
        }
        inside.set(Boolean.TRUE);
        try {
            // Read everything now: Log4j may reuse a mutable event once append() returns.
            String prefix = "[" + timeFormat.get().format(new Date()) + " "
                    + levelName(ConsoleEvent.intLevel(event)) + "]: ";
            // The -1 limit keeps trailing empty lines. Only the first line gets the time and level
            // prefix.
            String[] lines = ConsoleEvent.text(event).split("\r?\n", -1);
            buffer.add(prefix + lines[0]);
            for (int i = 1; i < lines.length; i++) {
                buffer.add(lines[i]);
            }
            Throwable thrown = ConsoleEvent.thrown(event);
            if (thrown != null) {
                addTrace(thrown);
            }
        } catch (Throwable ignored) {
            // never throw back into the server's logging
        } finally {
            // Removed rather than set to false, so no ThreadLocal entry is left behind on pooled
            // threads.
            inside.remove();
        }
    }

    /** The stack trace as the console prints it, cut after {@value #MAX_TRACE_LINES} lines. */
    private void addTrace(Throwable thrown) {
        StringWriter text = new StringWriter();
        thrown.printStackTrace(new PrintWriter(text));
        // Without a limit, trailing empty strings are dropped.
        String[] lines = text.toString().split("\r?\n");
        int shown = Math.min(lines.length, MAX_TRACE_LINES);
        for (int i = 0; i < shown; i++) {
            buffer.add(lines[i]);
        }
        if (lines.length > shown) {
            // For example, a 45-line trace adds 30 lines and then "... 15 more lines".
            buffer.add("\t... " + (lines.length - shown) + " more lines");
        }
    }

    /** Log4j's standard level names from their int values; custom levels fall in between. */
    static String levelName(int intLevel) {
        // A custom level between two standard ones takes the name of the less severe one.
        if (intLevel <= 100) {
            return "FATAL";
        }
        if (intLevel <= ConsoleWarnings.ERROR) {
            return "ERROR";
        }
        if (intLevel <= ConsoleWarnings.WARN) {
            return "WARN";
        }
        if (intLevel <= 400) {
            return "INFO";
        }
        if (intLevel <= 500) {
            return "DEBUG";
        }
        return "TRACE";
    }

    /** Answers the Appender interface calls of the proxy; append() is forwarded to capture(). */
    private final class Handler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            // append(LogEvent) is the only call that carries an event.
            if ("append".equals(name) && args != null && args.length == 1) {
                capture(args[0]);
                return null;
            }
            if ("getName".equals(name) || "toString".equals(name)) {
                return APPENDER_NAME;
            }
            // Log4j skips appenders that are not started; ignoreExceptions true lets Log4j handle
            // any exception an appender throws rather than pass it to the caller.
            if ("isStarted".equals(name) || "ignoreExceptions".equals(name)) {
                return Boolean.TRUE;
            }
            if ("isStopped".equals(name)) {
                return Boolean.FALSE;
            }
            if ("getState".equals(name)) {
                return AppenderAnswers.startedState();
            }
            if ("equals".equals(name) && args != null && args.length == 1) {
                // Identity equality, so removeAppender finds exactly this proxy.
                return proxy == args[0];
            }
            if ("hashCode".equals(name)) {
                return System.identityHashCode(proxy);
            }
            // Every other call, such as start or stop, gets a neutral value so no primitive return
            // receives null.
            return AppenderAnswers.emptyAnswer(method.getReturnType());
        }
    }
}
