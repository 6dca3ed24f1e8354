package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Periodically uploads this server's command catalogue to the Discord bot, so the command
 * selector (the <code>/command</code> menus) knows which commands this server understands.
 * The catalogue is taken from {@link PlatformAdapter#commandCatalogue}.
 *
 * <p>The upload itself is abstracted behind {@link Upload} so the scheduling and skip-if-
 * unchanged logic can be tested without a real HTTP call. When the platform reports no
 * catalogue, nothing is sent.
 */
public final class CommandCataloguePublisher {

    /**
     * Sends one page of the catalogue to the bot.
     *
     * @return true if the bot accepted it
     */
    public interface Upload {
        /**
         * Pages are numbered from 1 up to pages. Every page of one run carries the same total and
         * fingerprint, so the receiver can tell which pages belong together.
         */
        boolean send(int page, int pages, int total, String fingerprint, List<String> entries);
    }

    /** Delay before the first upload after start-up. */
    static final int FIRST_DELAY_SECONDS = 30;

    /** How often the catalogue is checked and, if changed, sent again. */
    static final int REFRESH_HOURS = 6;

    private final PlatformAdapter platform;
    private final Upload upload;
    private ScheduledExecutorService ticker;
    /**
     * Fingerprint of the last catalogue sent in full. It is written only after every page was
     * accepted, and it is null until the first full send succeeds.
     */
    private volatile String sent;

    public CommandCataloguePublisher(PlatformAdapter platform, Upload upload) {
        this.platform = platform;
        this.upload = upload;
    }

    public synchronized void start() {
        // A second start while running does nothing, so there is never more than one ticker.
        if (ticker != null) {
            return;
        }
        ticker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "mcsync-command-catalogue");
                // The thread is a daemon, so a ticker that is never stopped does not keep the JVM
                // alive.
                thread.setDaemon(true);
                return thread;
            }
        });
        // With a fixed delay, each wait is counted from the end of the previous run, so slow
        // uploads never overlap. The first run is after 30 s, then every 6 h = 21600 s.
        ticker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                publish();
            }
        }, FIRST_DELAY_SECONDS, TimeUnit.HOURS.toSeconds(REFRESH_HOURS), TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (ticker != null) {
            // This interrupts an upload in progress. Clearing the field lets a later start create
            // a fresh ticker.
            ticker.shutdownNow();
            ticker = null;
        }
    }

    /**
     * Snapshots the catalogue and uploads it page by page unless it is identical to the
     * previously sent one - the very first attempt always sends, since nothing has been sent
     * yet. Failures are swallowed and retried on the next run. Package-visible for tests.
     */
    boolean publish() {
        try {
            String answer = platform.commandCatalogue(null);
            if (answer == null) {
                return false;
            }
            // Withhold anything the allowlist would reject: the command menus must only show
            // what the server will actually run.
            answer = InternalQuery.allowedOnly(answer, new CommandPolicy(platform.getCommandMode(),
                    platform.getAllowedCommands()));
            List<String> commands = CommandCataloguePages.linesOf(answer);
            String fingerprint = CommandCataloguePages.fingerprint(commands);
            // The fingerprint covers the filtered list, so changing only the allowlist also causes
            // a resend. A null sent never equals, so the first run always uploads.
            if (fingerprint.equals(sent)) {
                return false;
            }
            int pages = CommandCataloguePages.pageCount(commands.size());
            for (int page = 1; page <= pages; page++) {
                if (!upload.send(page, pages, commands.size(), fingerprint,
                        CommandCataloguePages.page(commands, page))) {
                    // Stopping at the first rejected page leaves sent unchanged, so the next run
                    // sends all pages again.
                    return false;
                }
            }
            sent = fingerprint;
            return true;
        } catch (RuntimeException e) {
            // Failures are logged only in dev mode, so a bot that is down does not fill the log
            // every six hours.
            if (platform.getDevMode()) {
                platform.logInfo("Could not send the command list: " + e);
            }
            return false;
        }
    }
}
