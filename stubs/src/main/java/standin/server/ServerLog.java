/*
 * Stand-in for a Paper/Spigot server: the server log. Part of the plain stand-in server that loads
 * the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * The server log, set up the way a Paper server has it: log4j-core is the log, configured here in
 * code (no configuration file), and the JUL root logger, which Bukkit plugins log through, is
 * handed on into log4j. So a Log4j appender on the root logger sees every line, and a JUL handler
 * on the root logger still sees the JUL records.
 */
final class ServerLog {

    /**
     * {@code [12:00:00 INFO]: [Logger] message}; the logger part is left out for the root logger,
     * which the server's own lines use.
     */
    static final String PATTERN = "[%d{HH:mm:ss} %level]: %notEmpty{[%c] }%msg%n";

    /** The JUL logger the server and other plugins log through (Bukkit's server logger). */
    static final String SERVER_JUL_LOGGER = "Minecraft";

    private static final AtomicInteger APPENDERS = new AtomicInteger();

    private static boolean julBridged;

    private ServerLog() {
    }

    /**
     * The server's own logger: the root logger, whose lines show no logger name. Looked up at
     * each use, so no class reaches log4j before {@link #useOneContext()} ran.
     */
    static Logger server() {
        return LogManager.getRootLogger();
    }

    /** The logger of the given name, e.g. a plugin's, whose lines show that name. */
    static Logger named(final String name) {
        return LogManager.getLogger(name);
    }

    /**
     * One log4j context for every class loader. By default log4j picks a context by the caller's
     * class loader; the plugin's classes live in a loader of their own and must log into, and tap,
     * the same context as the server. Must be called before log4j is first used.
     */
    static void useOneContext() {
        if (System.getProperty("log4j2.contextSelector") == null) {
            System.setProperty("log4j2.contextSelector",
                "org.apache.logging.log4j.core.selector.BasicContextSelector");
        }
    }

    /**
     * Shows the log on the given terminal, from now until {@link #detach(Appender)}; also hands
     * the JUL root logger into log4j (once per JVM).
     *
     * @return the appender, for {@link #detach(Appender)}.
     */
    static synchronized Appender attach(final ConsoleOutput output) {
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        final Configuration config = context.getConfiguration();
        final LoggerConfig root = config.getRootLogger();
        // Without a configuration file log4j shows errors only, on its own console appender;
        // the server shows INFO and up, on its terminal only.
        for (final String name : new ArrayList<>(root.getAppenders().keySet())) {
            if (name.startsWith("DefaultConsole")) {
                root.removeAppender(name);
            }
        }
        root.setLevel(Level.INFO);
        final PatternLayout layout = PatternLayout.newBuilder()
            .withPattern(PATTERN).withConfiguration(config).build();
        final Appender appender = new TerminalAppender(
            "StandInTerminal-" + APPENDERS.incrementAndGet(), layout, output);
        appender.start();
        config.addAppender(appender);
        // Lines reach only this terminal; a Paper server also writes them to logs/latest.log.
        root.addAppender(appender, null, null);
        context.updateLoggers();
        bridgeJul();
        return appender;
    }

    /** Stops showing the log on the appender's terminal. */
    static synchronized void detach(final Appender appender) {
        final LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().removeAppender(appender.getName());
        context.updateLoggers();
        appender.stop();
    }

    /**
     * Replaces the JUL root logger's handlers (the JDK's stderr console) with one that hands every
     * record to log4j, as a Paper server does.
     */
    private static void bridgeJul() {
        if (julBridged) {
            return;
        }
        final java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.setLevel(java.util.logging.Level.INFO);
        root.addHandler(new JulToLog4j());
        julBridged = true;
    }

    /**
     * Hands JUL records to the log4j logger of the same name, so the line shows the JUL logger's
     * name, its level and its exception.
     */
    private static final class JulToLog4j extends Handler {

        /** Used only for its formatMessage: the record's parameters filled into its message. */
        private final SimpleFormatter messages = new SimpleFormatter();

        @Override
        public void publish(final LogRecord record) {
            if (record == null || !isLoggable(record)) {
                return;
            }
            final String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            LogManager.getLogger(name).log(levelOf(record.getLevel()),
                messages.formatMessage(record), record.getThrown());
        }

        private static Level levelOf(final java.util.logging.Level level) {
            final int value = level.intValue();
            if (value >= java.util.logging.Level.SEVERE.intValue()) {
                return Level.ERROR;
            }
            if (value >= java.util.logging.Level.WARNING.intValue()) {
                return Level.WARN;
            }
            if (value >= java.util.logging.Level.INFO.intValue()) {
                return Level.INFO;
            }
            return value >= java.util.logging.Level.FINE.intValue() ? Level.DEBUG : Level.TRACE;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /**
     * Formats each event with {@link #PATTERN} and shows it on the server's terminal, without
     * Minecraft's colour codes.
     */
    private static final class TerminalAppender extends AbstractAppender {

        private final ConsoleOutput output;

        TerminalAppender(final String name, final Layout<? extends Serializable> layout,
            final ConsoleOutput output) {
            super(name, null, layout, true, Property.EMPTY_ARRAY);
            this.output = output;
        }

        @Override
        public void append(final LogEvent event) {
            final Serializable formatted = getLayout().toSerializable(event);
            // Colour codes are dropped here, where a Paper terminal shows them as ANSI colours.
            output.print(ConsoleOutput.withoutFormatting(String.valueOf(formatted)));
        }
    }
}
