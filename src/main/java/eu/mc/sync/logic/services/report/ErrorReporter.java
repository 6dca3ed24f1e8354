package eu.mc.sync.logic.services.report;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reports MC-Sync's own failures to the relay, so they can be fixed without an
 * operator having to send a log.
 *
 * <p>A report holds only what describes the failure: the exception class, its
 * message with addresses, paths, tokens and player names taken out, the stack
 * frames, and which build of MC-Sync ran on which loader and Minecraft version. No
 * config value, no network detail and no player data goes with it. Each failure
 * (its type and top frames) is reported once per run, and nothing at all while
 * {@code error.report} is off.
 *
 * <p>The code that meets a failure calls the static {@link #capture}; it reaches
 * the reporter the running plugin {@link #install installed}, so those places need
 * no reference to it and stay quiet before the start and after the stop.
 */
public final class ErrorReporter {

    /** The source of failures seen in the server log, which also carries other plugins' errors. */
    static final String LOG_SOURCE = "log";
    /** The package whose frames mark a failure as MC-Sync's own. */
    static final String OWN_PACKAGE = "eu.mc.sync.";

    /** How many frames make up a failure's identity: enough to tell two bugs apart. */
    static final int FINGERPRINT_FRAMES = 5;
    /** Distinct failures reported per run at most, so a broken server cannot flood the relay. */
    static final int MAX_FAILURES = 100;
    /**
     * MAX_FRAMES applies to each throwable in the chain, MAX_CAUSES is the number of causes after
     * the top one, and MAX_MESSAGE_LENGTH is the number of characters kept before "..." is added.
     */
    static final int MAX_FRAMES = 40;
    static final int MAX_CAUSES = 5;
    static final int MAX_MESSAGE_LENGTH = 400;

    /**
     * Volatile, so capture on any thread sees the reporter installed last.
     */
    private static volatile ErrorReporter installed;

    /** Set while a report is handed over: a failure inside the sink must not report itself again. */
    private static final ThreadLocal<Boolean> REPORTING = new ThreadLocal<Boolean>();

    /**
     * Keeps the "Bearer " prefix and replaces the next run of non-space: "Bearer abc123" becomes
     * "Bearer <token>".
     */
    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)\\S+");
    private static final Pattern URL = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+");
    private static final Pattern UUID = Pattern.compile(
            "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b");
    /** A drive letter path, or a network share. */
    private static final Pattern WINDOWS_PATH = Pattern.compile(
            "(?:\\b[A-Za-z]:[\\\\/]|\\\\\\\\)[^\\s\"'<>|]*");
    /** At least two segments, so a lone "/command" or "1/2" is left alone. */
    private static final Pattern UNIX_PATH = Pattern.compile(
            "(?<![\\w.:/~])(?:~|\\.{1,2})?(?:/[^\\s/\"'<>()\\[\\]]+){2,}/?");
    /** An IPv6 address in brackets, as in a URL or socket address, with its port. */
    private static final Pattern BRACKETED_IPV6 = Pattern.compile("\\[[0-9a-fA-F:.]*:[0-9a-fA-F:.%\\w]*\\](?::\\d{1,5})?");
    /** Only the forms that cannot be a time of day: eight groups, or a "::" gap. */
    private static final Pattern IPV6 = Pattern.compile(
            "(?<![\\w.:])(?=[0-9a-fA-F:]*::|(?:[0-9a-fA-F]{1,4}:){7})[0-9a-fA-F:]{2,39}(?:%\\w+)?(?![\\w.:])");
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\w.])\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?(?![\\w.])");

    private final PlatformAdapter platform;
    private final Sink sink;
    /** Fingerprints already reported this run. */
    private final Set<String> reported = new HashSet<String>();

    public ErrorReporter(PlatformAdapter platform, Sink sink) {
        this.platform = platform;
        this.sink = sink;
    }

    /** Where a report goes: the interaction queue, as an {@code error_report}. */
    public interface Sink {
        void report(Map<String, String> report);
    }

    /**
     * Makes {@code reporter} the one {@link #capture} hands failures to; null
     * uninstalls it, after which failures are no longer reported.
     */
    public static void install(ErrorReporter reporter) {
        // Replacing the reporter also drops the fingerprints it had seen, so the new one reports
        // those failures again.
        installed = reporter;
    }

    /**
     * Reports a failure MC-Sync met, through the installed reporter. Never throws:
     * callers are error paths themselves.
     *
     * @param source where it was met ({@code flow}, {@code capabilities}, {@code log}, ...)
     */
    public static void capture(String source, Throwable throwable) {
        ErrorReporter reporter = installed;
        if (reporter == null || throwable == null) {
            return;
        }
        try {
            reporter.report(source, throwable);
        } catch (RuntimeException ignored) {
            // Reporting is a courtesy; it must never add a failure of its own.
        }
    }

    /**
     * Reports one failure unless reports are off or it was reported before.
     *
     * @return whether a report was handed to the sink
     */
    boolean report(String source, Throwable throwable) {
        // The server log carries every plugin's errors; only those that went
        // through MC-Sync's code are ours to report.
        if (LOG_SOURCE.equals(source) && !involvesMcSync(throwable)) {
            return false;
        }
        List<String> stack = new ArrayList<String>();
        appendFrames(stack, throwable.getStackTrace(), null);
        // Compared by identity, so a cause chain that loops back ends instead of running forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        seen.add(throwable);
        Throwable enclosing = throwable;
        Throwable cause = throwable.getCause();
        // Stops after MAX_CAUSES causes or at the first cause already seen.
        for (int depth = 0; cause != null && depth < MAX_CAUSES && seen.add(cause); depth++) {
            stack.add("Caused by: " + cause.getClass().getName()
                    + messageSuffix(clean(cause.getMessage())));
            // Compared with the wrapping throwable's frames, so the tail they share is written as
            // "... n more".
            appendFrames(stack, cause.getStackTrace(), enclosing.getStackTrace());
            enclosing = cause;
            cause = cause.getCause();
        }
        // The top message is cleaned in send; the cause messages were cleaned as they went into
        // the stack.
        return send(source, throwable.getClass().getName(), throwable.getMessage(), stack);
    }

    /**
     * Reports one failure from its parts, as a crash report on disk gives them.
     *
     * @param stack lines like {@code at pkg.Class.method(File.java:12)} and
     *              {@code Caused by: ...}, already free of player data
     * @return whether a report was handed to the sink
     */
    boolean send(String source, String type, String message, List<String> stack) {
        // The flag is per thread: it only blocks a failure raised inside the sink on this thread,
        // not reports from other threads.
        if (Boolean.TRUE.equals(REPORTING.get()) || !isEnabled()) {
            return false;
        }
        String fingerprint = fingerprint(type, stack);
        synchronized (reported) {
            // The cap counts distinct failures; once there are 100, new ones are dropped for the
            // rest of this reporter's life. The fingerprint is added before the sink runs, so a
            // hand-over that fails is not tried again.
            if (reported.contains(fingerprint) || reported.size() >= MAX_FAILURES) {
                return false;
            }
            reported.add(fingerprint);
        }
        Map<String, String> report = new LinkedHashMap<String, String>();
        report.put("source", source == null ? "unknown" : source);
        report.put("exception", type);
        report.put("message", clean(message));
        report.put("stack", join(stack));
        report.put("fingerprint", fingerprint);
        putBuild(report);
        // Set only around the sink call, and removed in finally so the thread can report again
        // afterwards.
        REPORTING.set(Boolean.TRUE);
        try {
            sink.report(report);
            return true;
        } catch (RuntimeException e) {
            platform.logDebug("Could not queue an error report: " + e);
            return false;
        } finally {
            REPORTING.remove();
        }
    }

    private boolean isEnabled() {
        try {
            return platform.isErrorReportEnabled();
        } catch (RuntimeException e) {
            // A config that cannot be read gives no consent.
            return false;
        }
    }

    /** A message with what {@link #scrub} finds taken out, for the players online right now. */
    String clean(String message) {
        Collection<String> players;
        String token;
        try {
            List<String> online = platform.onlinePlayers();
            players = online == null ? Collections.<String>emptyList() : online;
            token = platform.getApiToken();
        } catch (RuntimeException e) {
            // If the player list or the token cannot be read, the message is still scrubbed by the
            // patterns alone.
            players = Collections.emptyList();
            token = null;
        }
        return scrub(message, players, token);
    }

    private static void putBuild(Map<String, String> report) {
        try {
            BuildInfo info = BuildInfo.get();
            // String.valueOf writes a null value as the text "null".
            report.put("modVersion", String.valueOf(info.getModVersion()));
            report.put("loader", String.valueOf(info.getLoader()));
            report.put("minecraftVersion", String.valueOf(info.getMinecraftVersion()));
        } catch (RuntimeException e) {
            // The failure is still worth reporting without the build details.
        }
    }

    /** Whether any frame of the throwable or its causes runs MC-Sync's code. */
    static boolean involvesMcSync(Throwable throwable) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        for (Throwable current = throwable; current != null && seen.add(current); current = current.getCause()) {
            for (StackTraceElement frame : current.getStackTrace()) {
                if (frame.getClassName().startsWith(OWN_PACKAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds the frames as {@code at ...} lines; frames a cause shares with the
     * exception that wraps it are summed up as {@code ... n more}, as Java prints them.
     */
    private static void appendFrames(List<String> stack, StackTraceElement[] frames, StackTraceElement[] enclosing) {
        int own = frames.length;
        if (enclosing != null) {
            int other = enclosing.length;
            // Frames are compared from the end. A cause with 10 frames whose last 6 match its
            // wrapper shows 4 frames and "... 6 more".
            while (own > 0 && other > 0 && frames[own - 1].equals(enclosing[other - 1])) {
                own--;
                other--;
            }
        }
        int shown = Math.min(own, MAX_FRAMES);
        for (int i = 0; i < shown; i++) {
            stack.add(frameLine(frames[i]));
        }
        // When more than MAX_FRAMES frames are the cause's own, the "more" count covers both the
        // dropped frames and the shared ones.
        if (frames.length > shown) {
            stack.add("... " + (frames.length - shown) + " more");
        }
    }

    /**
     * One frame without the class loader or module prefix newer JDKs add: those can
     * name the jar's location.
     */
    static String frameLine(StackTraceElement frame) {
        String where;
        if (frame.isNativeMethod()) {
            where = "Native Method";
        } else if (frame.getFileName() == null) {
            where = "Unknown Source";
        } else if (frame.getLineNumber() >= 0) {
            where = frame.getFileName() + ":" + frame.getLineNumber();
        } else {
            where = frame.getFileName();
        }
        return "at " + frame.getClassName() + "." + frame.getMethodName() + "(" + where + ")";
    }

    /** The type and the top frames, hashed: the same bug gives the same value on every server. */
    static String fingerprint(String type, List<String> stack) {
        // A null type becomes "null", so the fingerprint can still be computed.
        StringBuilder identity = new StringBuilder(String.valueOf(type));
        int frames = 0;
        for (String line : stack) {
            if (frames >= FINGERPRINT_FRAMES) {
                break;
            }
            // Only "at" lines count, so cause messages and "more" lines never change the identity;
            // once the top exception has fewer than five frames, frames of its causes fill the
            // rest.
            if (line.startsWith("at ")) {
                identity.append('\n').append(line);
                frames++;
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(identity.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // The first 8 bytes of the digest become 16 hex characters.
            for (int i = 0; i < 8; i++) {
                hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every JRE has SHA-256; the plain text still identifies the failure.
            return identity.toString();
        }
    }

    /**
     * Takes out of a message what may identify a server or a person, as far as plain
     * rules can find it: the API token, URLs, mail and IP addresses, UUIDs, file paths
     * and the names of the players online.
     */
    static String scrub(String message, Collection<String> players, String token) {
        if (message == null) {
            return "";
        }
        String text = message;
        // Tokens shorter than 8 characters after trimming are not replaced, because such a short
        // string would also hit ordinary text.
        if (token != null && token.trim().length() >= 8) {
            text = text.replace(token.trim(), "<token>");
        }
        text = BEARER.matcher(text).replaceAll("$1<token>");
        // Order matters: URLs go first so a mail or IP address inside a link is taken with it, and
        // the bracketed IPv6 form goes before the bare one so its port goes too.
        text = URL.matcher(text).replaceAll("<url>");
        text = EMAIL.matcher(text).replaceAll("<email>");
        text = UUID.matcher(text).replaceAll("<uuid>");
        text = WINDOWS_PATH.matcher(text).replaceAll("<path>");
        text = UNIX_PATH.matcher(text).replaceAll("<path>");
        text = BRACKETED_IPV6.matcher(text).replaceAll("<address>");
        text = IPV6.matcher(text).replaceAll("<address>");
        text = IPV4.matcher(text).replaceAll("<address>");
        for (String player : players) {
            // Very short names would also hit ordinary words.
            if (player != null && player.length() >= 3) {
                // Case-insensitive and bounded by non-name characters, so "Alex" is replaced in
                // "alex left" but not inside "Alexander". Pattern.quote takes the name literally.
                text = Pattern.compile("(?i)(?<![A-Za-z0-9_])" + Pattern.quote(player) + "(?![A-Za-z0-9_])")
                        .matcher(text).replaceAll(Matcher.quoteReplacement("<player>"));
            }
        }
        // Cut after scrubbing: a 450-character message keeps its first 400 characters followed by
        // "...".
        if (text.length() > MAX_MESSAGE_LENGTH) {
            text = text.substring(0, MAX_MESSAGE_LENGTH) + "...";
        }
        return text;
    }

    private static String messageSuffix(String message) {
        return message.isEmpty() ? "" : ": " + message;
    }

    private static String join(List<String> lines) {
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            if (joined.length() > 0) {
                joined.append('\n');
            }
            joined.append(line);
        }
        return joined.toString();
    }
}
