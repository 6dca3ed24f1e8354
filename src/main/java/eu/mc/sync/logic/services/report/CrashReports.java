package eu.mc.sync.logic.services.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Reports server crashes that MC-Sync took part in.
 *
 * <p>A crash ends the JVM before any report could leave it; what remains is the crash
 * report Minecraft writes to {@code crash-reports/}. On the next start these files are
 * read, and each one whose stack runs through MC-Sync's code is handed to the
 * {@link ErrorReporter} -- the exception, its message and frames, nothing else of the
 * file (which also lists players, worlds and the machine). Which files were looked at is
 * remembered in the data folder, so a crash is reported once and not on every start;
 * reports older than {@link #MAX_AGE_DAYS} days are left alone, as they say nothing
 * about the build running now.
 */
public final class CrashReports {

    static final String FOLDER = "crash-reports";
    static final String SEEN_FILE = "crash-reports-seen.txt";
    static final int MAX_AGE_DAYS = 7;
    /** The exception sits at the top of a report; the rest need not be read. */
    static final int MAX_READ_BYTES = 256 * 1024;

    /** A stack frame of MC-Sync's code -- the plugin list in the system details does not count. */
    private static final Pattern OWN_FRAME = Pattern.compile(
            "(?m)^\\s*at (?:\\S*/)?" + Pattern.quote(ErrorReporter.OWN_PACKAGE));
    /** What the JVM's loaders append to a frame: the jar and its version, sometimes a path. */
    private static final Pattern FRAME_SUFFIX = Pattern.compile("\\s+~?\\[[^\\]]*\\]\\s*$");
    /**
     * Matches a whole trimmed line such as "... 12 more".
     */
    private static final Pattern MORE = Pattern.compile("\\.\\.\\. \\d+ more");

    private CrashReports() {
    }

    /**
     * Reports the crash reports not looked at before.
     *
     * @param serverDir the server's root, which holds {@code crash-reports/}
     * @param dataDir   MC-Sync's data folder, where the files looked at are remembered;
     *                  without one nothing is scanned, as every start would report again
     * @param now       the current time, against which a report's age is measured
     * @return how many crashes were handed to the reporter
     * @throws UncheckedIOException when the remembered list cannot be read or written
     */
    public static int scan(File serverDir, File dataDir, ErrorReporter reporter, long now) {
        if (serverDir == null || dataDir == null || reporter == null) {
            return 0;
        }
        // listFiles gives null when the folder is missing or cannot be listed; then there is
        // nothing to scan.
        File[] files = new File(serverDir, FOLDER).listFiles();
        if (files == null) {
            return 0;
        }
        // Sorting by name makes the same folder give the same order on every start.
        Arrays.sort(files);
        File memory = new File(dataDir, SEEN_FILE);
        Set<String> seen = readSeen(memory);
        // Only names still on disk and young enough are kept, so the list stays small.
        Set<String> keep = new TreeSet<String>();
        int reported = 0;
        long maxAge = TimeUnit.DAYS.toMillis(MAX_AGE_DAYS);
        for (File file : files) {
            String name = file.getName();
            // Age comes from the last-modified time: a file modified eight days ago is skipped
            // even if it was never seen, and it drops off the list because it is not kept.
            if (!file.isFile() || !name.endsWith(".txt") || now - file.lastModified() > maxAge) {
                continue;
            }
            // A file already looked at is remembered again but not read again.
            if (seen.contains(name)) {
                keep.add(name);
                continue;
            }
            String text;
            try {
                text = readStart(file);
            } catch (IOException unreadable) {
                // Not remembered: a later start may be able to read it.
                continue;
            }
            // Remembered before the check, so a file without MC-Sync frames, or one the reporter
            // declined, is not read again on later starts.
            keep.add(name);
            if (OWN_FRAME.matcher(text).find() && report(reporter, text)) {
                reported++;
            }
        }
        // The list is written only when it changed, so a start with nothing new leaves the file
        // alone.
        if (!keep.equals(seen)) {
            writeSeen(memory, keep);
        }
        return reported;
    }

    /**
     * Hands the crash's exception to the reporter. The exception follows the report's
     * {@code Description:} line, its frames and causes right below it.
     */
    private static boolean report(ErrorReporter reporter, String text) {
        // Splits on both CRLF and LF line ends.
        String[] lines = text.split("\r?\n");
        int index = 0;
        while (index < lines.length && !lines[index].startsWith("Description:")) {
            index++;
        }
        // Steps past the Description line. Without such a line the index ends past the end, and
        // the fallback below takes over.
        index++;
        while (index < lines.length && lines[index].trim().isEmpty()) {
            index++;
        }
        String type = "unknown";
        String message = "";
        // The first non-blank line after the description is the exception, unless it is already a
        // stack line.
        if (index < lines.length && !isStackLine(lines[index])) {
            String[] parts = splitException(lines[index].trim());
            type = parts[0];
            message = parts[1];
            index++;
        } else {
            // No exception where it belongs: use the first stack found.
            index = 0;
            // If no "at " line exists the index ends at the end, and the crash is still sent with
            // an empty stack.
            while (index < lines.length && !lines[index].trim().startsWith("at ")) {
                index++;
            }
        }
        List<String> stack = new ArrayList<String>();
        // The stack ends at the first line that is not a frame, cause or "more" line, such as a
        // blank line.
        while (index < lines.length && isStackLine(lines[index])) {
            stack.add(stackLine(reporter, lines[index].trim()));
            index++;
        }
        return reporter.send("crash", type, message, stack);
    }

    private static boolean isStackLine(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("at ") || trimmed.startsWith("Caused by:")
                || trimmed.startsWith("Suppressed:") || MORE.matcher(trimmed).matches();
    }

    /** A stack line in the form the reporter uses for a live exception. */
    private static String stackLine(ErrorReporter reporter, String line) {
        if (line.startsWith("at ")) {
            // "at app//eu.mc.sync.X.run(X.java:5) ~[mcsync.jar:?]" becomes "at
            // eu.mc.sync.X.run(X.java:5)".
            String frame = FRAME_SUFFIX.matcher(line.substring(3)).replaceFirst("");
            // A loader or module prefix ("app//", "TRANSFORMER/minecraft@1.20.1/") can name
            // locations; class and method names never hold a slash.
            int open = frame.indexOf('(');
            // Only the part before the parenthesis is searched. With no slash, lastIndexOf gives
            // -1 and the whole frame is kept.
            int slash = frame.lastIndexOf('/', open < 0 ? frame.length() : open);
            return "at " + frame.substring(slash + 1);
        }
        for (String label : new String[] { "Caused by:", "Suppressed:" }) {
            if (line.startsWith(label)) {
                String[] parts = splitException(line.substring(label.length()).trim());
                // Player names are those online when the scan runs, not at the time of the crash.
                String message = reporter.clean(parts[1]);
                return label + " " + parts[0] + (message.isEmpty() ? "" : ": " + message);
            }
        }
        // A "... n more" line passes unchanged.
        return line;
    }

    /** "type: message" into its two parts; a line that does not start with a class name is all message. */
    private static String[] splitException(String line) {
        int colon = line.indexOf(':');
        String head = colon < 0 ? line : line.substring(0, colon);
        // "java.lang.IllegalStateException: boom" splits into the type and "boom"; "Something went
        // wrong: x" has a space before the colon, so it is all message with the type unknown.
        if (head.isEmpty() || head.matches(".*\\s.*")) {
            return new String[] { "unknown", line };
        }
        return new String[] { head, colon < 0 ? "" : line.substring(colon + 1).trim() };
    }

    private static String readStart(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[MAX_READ_BYTES];
            int length = 0;
            int read;
            // Stops at the end of the file or at MAX_READ_BYTES. A character cut at that limit
            // decodes as a replacement character instead of failing.
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            return new String(buffer, 0, length, StandardCharsets.UTF_8);
        }
    }

    private static Set<String> readSeen(File memory) {
        Set<String> seen = new TreeSet<String>();
        if (!memory.isFile()) {
            return seen;
        }
        try {
            for (String line : Files.readAllLines(memory.toPath(), StandardCharsets.UTF_8)) {
                String name = line.trim();
                // Lines starting with '#' are comments, such as the header that writeSeen puts
                // first.
                if (!name.isEmpty() && !name.startsWith("#")) {
                    seen.add(name);
                }
            }
        } catch (IOException e) {
            // Scanning without the list would report every crash again.
            throw new UncheckedIOException(e);
        }
        return seen;
    }

    private static void writeSeen(File memory, Set<String> names) {
        // The header starts with '#', so readSeen skips it.
        StringBuilder content = new StringBuilder("# Crash reports MC-Sync has already looked at.\n");
        for (String name : names) {
            content.append(name).append('\n');
        }
        try {
            File folder = memory.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder.getName());
            }
            // Files.write creates the file or truncates it, so the list is replaced whole.
            Files.write(memory.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
