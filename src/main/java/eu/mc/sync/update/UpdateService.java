package eu.mc.sync.update;

import com.google.gson.Gson;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Checks Modrinth for newer releases of MC-Sync and only ever reports what it found -- it never
 * downloads anything.
 *
 * <p>The check runs on its own daemon thread so the network request does not block the caller.
 */
public final class UpdateService {

    /** Whether the once-per-process notice about the removed install mode has already gone out. */
    private static final AtomicBoolean REMOVED_INSTALL_ANNOUNCED = new AtomicBoolean();

    private final PlatformAdapter platform;
    private final ModrinthCatalog catalog;

    /** The newer release found by the last check, or null when there is none. */
    private volatile AvailableUpdate pending;

    /** The version number of the pending update, or null. */
    public String newerVersion() {
        AvailableUpdate update = pending;
        return update == null ? null : update.getVersion().toString();
    }

    public UpdateService(PlatformAdapter platform, Gson gson) {
        this(platform, new ModrinthCatalog(gson));
    }

    UpdateService(PlatformAdapter platform, ModrinthCatalog catalog) {
        this.platform = platform;
        this.catalog = catalog;
    }

    /**
     * Announces a configured removed {@code install} mode right away, then starts the update check in
     * the background unless the configured mode turns checks off.
     */
    public void checkInBackground() {
        String configured = platform.getUpdateMode();
        // Runs before the mode is parsed, so the notice appears even when the mode turns checks
        // off.
        announceRemovedInstall(configured);

        UpdateMode mode = UpdateMode.parse(configured);
        if (!mode.checksForUpdates()) {
            return;
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, "mc-sync-update");
        // Daemon so an unfinished check never keeps the JVM from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    /** Logs once per process that the configured {@code install} mode is no longer supported. */
    void announceRemovedInstall(String configured) {
        if (!UpdateMode.isRemovedInstall(configured)) {
            return;
        }
        // compareAndSet lets exactly one of several concurrent callers log.
        if (!REMOVED_INSTALL_ANNOUNCED.compareAndSet(false, true)) {
            return;
        }
        platform.logInfo("update.mode: install is no longer supported -- automatic "
                + "installation of updates was removed. Treating it as notify: new versions are "
                + "reported in the log and in /mcsync status, and the jar has to be replaced by hand. "
                + "Set update.mode to notify (or off) to silence this message.");
    }

    void check() {
        BuildInfo info = BuildInfo.get();
        ModVersion installed = ModVersion.parse(info.getModVersion());
        // Without a parsable own version nothing is compared, and pending keeps its previous
        // value.
        if (installed == null) {
            platform.logDebug("Cannot parse own version (" + info.getModVersion() + "), skipping update check.");
            return;
        }
        AvailableUpdate latest;
        try {
            latest = catalog.findLatest(info.getLoader(), info.getMinecraftVersion());
        } catch (IOException unreachable) {
            // Modrinth not reachable is no reason to alarm anyone -- stay quiet.
            platform.logDebug("Update check failed: " + unreachable.getMessage());
            // Only IOException is caught here. On that path pending keeps the result of the
            // previous check.
            return;
        }
        // An equal or older release clears pending, so newerVersion() returns null.
        if (latest == null || !latest.getVersion().isNewerThan(installed)) {
            pending = null;
            platform.logDebug("MC-Sync is up to date (" + installed + ").");
            return;
        }
        // Set before announcing, so newerVersion() already reports it while the log line is
        // written.
        pending = latest;
        announce(installed, latest);
    }

    private void announce(ModVersion installed, AvailableUpdate latest) {
        BuildInfo info = BuildInfo.get();
        platform.logInfo("MC-Sync " + latest.getVersion() + " is available (installed: " + installed + "). "
                + "Download it from " + DownloadPage.of(info.getLoader(), info.getMinecraftVersion())
                + " and replace the jar; it takes effect on the next restart.");
    }

    /** Re-arms the once-per-process notice about the removed mode, so a test can assert it fired exactly once. */
    static void resetRemovedInstallNotice() {
        REMOVED_INSTALL_ANNOUNCED.set(false);
    }
}
