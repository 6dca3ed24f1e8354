package eu.mc.sync.logic.services.report;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells the operator, once, that MC-Sync reports its own errors and how to stop it.
 *
 * <p>Reports go out by default, so the operator has to hear of them; but a line on
 * every start would only be noise. Having told them is remembered in a small file in
 * the data folder. Nothing is said while reports are switched off.
 */
public final class ErrorReportNotice {

    static final String MARKER_FILE = "error-report-notice.txt";

    /** Without a data folder the notice cannot be remembered; then it is given once per run. */
    private static final AtomicBoolean ANNOUNCED_WITHOUT_FOLDER = new AtomicBoolean();

    private ErrorReportNotice() {
    }

    /** Logs the notice unless reports are off or it was given before. */
    public static void announceOnce(PlatformAdapter platform) {
        // Checked first, so nothing is written while reports are off; switching them on later
        // still gives the notice.
        if (!platform.isErrorReportEnabled()) {
            return;
        }
        File folder = platform.dataDirectory();
        if (folder == null) {
            // compareAndSet lets only one of several concurrent callers log the notice.
            if (ANNOUNCED_WITHOUT_FOLDER.compareAndSet(false, true)) {
                platform.logInfo(text());
            }
            return;
        }
        File marker = new File(folder, MARKER_FILE);
        // The marker only has to exist; its content is never read.
        if (marker.isFile()) {
            return;
        }
        // Logged before the marker is written, so a failed write repeats the notice instead of
        // losing it.
        platform.logInfo(text());
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder.getName());
            }
            Files.write(marker.toPath(), ("The notice about error reports was shown on "
                    + new Date() + ".\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The notice went out; at worst it is repeated on the next start.
            platform.logDebug("Could not remember the error report notice: " + e.getMessage());
        }
    }

    private static String text() {
        return "MC-Sync reports its own failures through the relay: the error, its stack trace and the"
                + " MC-Sync, loader and Minecraft versions -- never your config, addresses or player data."
                + " To switch this off, set error.report: false in config.yml.";
    }
}
