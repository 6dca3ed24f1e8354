package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McSyncCommon;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Forwards warnings and errors from the server log to the console of the common logic - with a fuse.
 *
 * The fuse is a rate limit of 20 lines per minute rather than deduplication: the next exception may be
 * the one that matters, and it is rarely the same line. Lines beyond the limit stay in the server log.
 */
final class ConsoleForwarder extends Handler {

    private static final int MAX_PER_MINUTE = 20;
    private static final int MAX_LENGTH = 500;
    /** Fills a record's parameters into its message; its own format is not used. */
    private static final Formatter PARAMETERS = new SimpleFormatter();

    private final McSyncCommon common;
    private final String ownLogger;

    private long windowStart;
    private int sentInWindow;
    private boolean saidThatItIsDropping;

    private ConsoleForwarder(McSyncCommon common, String ownLogger) {
        this.common = common;
        this.ownLogger = ownLogger;
        // Lets the logging framework skip records below WARNING before publish is called.
        setLevel(java.util.logging.Level.WARNING);
    }

    /**
     * Attached to the root logger, so that every logger's records reach it.
     */
    static ConsoleForwarder attach(McSyncCommon common, String ownLogger) {
        ConsoleForwarder forwarder = new ConsoleForwarder(common, ownLogger);
        // Stays on the root logger until detach or close.
        java.util.logging.Logger.getLogger("").addHandler(forwarder);
        return forwarder;
    }

    void detach() {
        java.util.logging.Logger.getLogger("").removeHandler(this);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || record.getLevel().intValue() < java.util.logging.Level.WARNING.intValue()) return;

        // Runs before the own-line and rate checks, so severe exceptions are reported even from
        // the plugin's own logger and even when the line itself is dropped.
        reportIfOurs(record);

        // The plugin's own lines are never forwarded, so forwarding cannot feed itself.
        if (isOwnLine(record)) return;

        String message = text(record);
        if (message.isEmpty() || !allowedNow()) return;

        common.onConsoleLine(record.getLevel().getName(), message);
    }

    /**
     * Hands every severe record that carries a throwable to the error reporter.
     */
    private static void reportIfOurs(LogRecord record) {
        if (record.getThrown() == null) return;
        if (record.getLevel().intValue() < java.util.logging.Level.SEVERE.intValue()) return;
        eu.mc.sync.logic.services.report.ErrorReporter.capture("log", record.getThrown());
    }

    private boolean isOwnLine(LogRecord record) {
        if (ownLogger != null && ownLogger.equals(record.getLoggerName())) return true;
        // Fallback: our own messages start with this prefix.
        String message = record.getMessage();
        return message != null && message.startsWith("MC-Sync");
    }

    /**
     * Synchronized because records are published from whatever thread logs them.
     */
    private synchronized boolean allowedNow() {
        long now = System.currentTimeMillis();
        // Fixed windows: windowStart is 0 at first, so the first line opens one. The counts reset
        // on the first line more than 60 s after the window started.
        if (now - windowStart > 60_000) {
            windowStart = now;
            sentInWindow = 0;
            saidThatItIsDropping = false;
        }
        if (sentInWindow < MAX_PER_MINUTE) {
            sentInWindow++;
            return true;
        }
        // The notice goes straight to onConsoleLine and is not counted in the 20.
        if (!saidThatItIsDropping) {
            saidThatItIsDropping = true;
            // Said only once per minute.
            common.onConsoleLine("WARNING", "MC-Sync: More than "
                    + MAX_PER_MINUTE + " log lines in one minute. Further lines this minute are only in the server log.");
        }
        return false;
    }

    private static String text(LogRecord record) {
        StringBuilder line = new StringBuilder();
        // SimpleFormatter.formatMessage fills in the record's parameters, so "{0}" patterns arrive
        // complete.
        String message = PARAMETERS.formatMessage(record); // the pattern with its parameters filled in
        if (message != null) line.append(message.trim());
        // The exception's type and message follow the log message.
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            if (line.length() > 0) line.append(": ");
            line.append(thrown.getClass().getSimpleName());
            if (thrown.getMessage() != null) line.append(": ").append(thrown.getMessage());
        }
        String text = line.toString().trim();
        // Longer text is cut to 499 characters plus an ellipsis, 500 in all.
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH - 1) + "\u2026";
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        // Closing takes the handler off the root logger, so it stops receiving records.
        detach();
    }
}
