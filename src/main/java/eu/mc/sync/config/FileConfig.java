package eu.mc.sync.config;

import eu.mc.sync.logic.services.batch.QueueSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Reads the plugin configuration and creates a documented default file on first start.
 * Plain Java properties -- no external config library needed.
 *
 * <p>The API token can come from the config file or the {@code MC_SYNC_TOKEN} environment
 * variable; the file takes precedence, the environment variable is used when the file has
 * no token or only the placeholder.
 */
public final class FileConfig {
    private static final String TOKEN_KEY = "api.token";
    private static final String DEV_MODE_KEY = "dev.mode";
    private static final String UPDATE_MODE_KEY = "update.mode";
    // which commands the Discord bot may run
    private static final String COMMAND_MODE_KEY = "commands.mode";
    private static final String COMMAND_ALLOW_KEY = "commands.allow";
    private static final String CONSOLE_LIVE_KEY = "console.live";
    private static final String PERFORMANCE_REPORT_KEY = "performance.report";
    private static final String ERROR_REPORT_KEY = "error.report";
    private static final String HTTP_MODE_KEY = "http.mode";
    private static final String HTTP_MODE_DEFAULT = "off";
    private static final String HTTP_ALLOW_KEY = "http.allow";
    private static final String FLOWS_MODE_KEY = "flows.mode";
    private static final String FLOWS_MODE_DEFAULT = "off";
    private static final String QUEUE_MAX_AGE_KEY = "queue.maxAgeMinutes";
    private static final String QUEUE_MAX_EVENTS_KEY = "queue.maxEvents";
    private static final String QUEUE_MAX_SIZE_KEY = "queue.maxSizeMb";
    private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";
    private static final String UPDATE_MODE_DEFAULT = "notify";
    private static final String COMMAND_MODE_DEFAULT = "whitelist";

    private final Properties properties;

    private FileConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * Every key the current version reads, its value on a fresh install and a comment
     * ({@code null} for none).
     */
    private static final String[][] SETTINGS = {
            { TOKEN_KEY, TOKEN_PLACEHOLDER, null },
            { DEV_MODE_KEY, "false", null },
            { UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT,
                    "update.mode: notify (default) reports new builds in the log and in"
                            + " /mcsync status, off disables the check. Updates are never"
                            + " installed automatically -- replace the jar by hand." },
            { COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT,
                    "commands.mode: commands the Discord bot may run. off, whitelist"
                            + " (default, only /whitelist), allow (whitelist plus commands.allow)"
                            + " or all." },
            { COMMAND_ALLOW_KEY, "",
                    "commands.allow: extra commands for commands.mode=allow, comma separated,"
                            + " e.g. say,kick" },
            { CONSOLE_LIVE_KEY, "true",
                    "console.live: let Discord admins view this console in the dashboard"
                            + " (true/false). The console can contain player IPs." },
            { PERFORMANCE_REPORT_KEY, "true",
                    "performance.report: send TPS, memory, chunks, entities and uptime once"
                            + " a minute (true/false)." },
            { ERROR_REPORT_KEY, "true",
                    "error.report: send a report to the MC-Sync developers when MC-Sync itself"
                            + " fails -- no config, network or player data (true/false)." },
            { HTTP_MODE_KEY, HTTP_MODE_DEFAULT,
                    "http.mode: outgoing HTTPS requests from flows. off (default) or allow"
                            + " (only hosts in http.allow)." },
            { HTTP_ALLOW_KEY, "",
                    "http.allow: hosts for http.mode=allow, comma separated, e.g."
                            + " api.example.com. Subdomains are included, private addresses are"
                            + " always blocked." },
            { FLOWS_MODE_KEY, FLOWS_MODE_DEFAULT,
                    "flows.mode: run flows locally when trigger and actions are on this"
                            + " server. off (default) or on." },
            { QUEUE_MAX_AGE_KEY, String.valueOf(QueueSettings.DEFAULT_MAX_AGE_MINUTES),
                    "queue.maxAgeMinutes: how long an event may wait for Discord before it is"
                            + " dropped (1-1440, default 60)." },
            { QUEUE_MAX_EVENTS_KEY, String.valueOf(QueueSettings.DEFAULT_MAX_EVENTS),
                    "queue.maxEvents: at most this many events wait, the oldest are dropped"
                            + " first (default 10000)." },
            { QUEUE_MAX_SIZE_KEY, String.valueOf(QueueSettings.DEFAULT_MAX_SIZE_MB),
                    "queue.maxSizeMb: at most this many MB of waiting events in"
                            + " config/mc-sync-queue/ (default 10)." } };

    /**
     * Loads the config file, filling in any keys a newer version added. A first start writes a
     * documented default; other failures are reported through {@code onError}. Either way a
     * usable instance is returned.
     */
    public static FileConfig loadOrCreate(Path configFile, Consumer<String> onError) {
        // The single-consumer form sends migration info to the error consumer as well.
        return loadOrCreate(configFile, onError, onError);
    }

    /** Like {@link #loadOrCreate(Path, Consumer)}, reporting the migration on {@code onInfo}. */
    public static FileConfig loadOrCreate(Path configFile, Consumer<String> onError,
                                          Consumer<String> onInfo) {
        Properties properties = new Properties();
        try {
            // An existing file is only read and then appended to. A new file is written in full
            // with every default.
            if (Files.exists(configFile)) {
                try (BufferedReader reader = Files.newBufferedReader(configFile)) {
                    properties.load(reader);
                }
                // addMissing also puts the added defaults into properties, but only when the
                // append succeeded.
                addMissing(configFile, properties, onError, onInfo);
            } else {
                Files.createDirectories(configFile.getParent());
                StringBuilder header = new StringBuilder(
                        "MC-Sync configuration. Get your token at"
                                + " https://relay-portal.example/invite with /chat-sync add."
                                + System.lineSeparator()
                                + "While Discord cannot be reached, chat, joins and deaths wait in"
                                + " config/mc-sync-queue/ and survive a restart or crash; the limits"
                                + " are the queue.* settings below.");
                for (String[] setting : SETTINGS) {
                    // Properties.store writes a single comment block at the top, so every
                    // setting's comment goes into the header rather than next to its key.
                    properties.setProperty(setting[0], setting[1]);
                    if (setting[2] != null) header.append(System.lineSeparator()).append(setting[2]);
                }
                try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
                    properties.store(writer, header.toString());
                }
            }
        } catch (IOException e) {
            // After a read or write failure the instance still holds whatever was loaded. Getters
            // fall back to their defaults for any key that is missing.
            onError.accept("Could not read " + configFile + ": " + e.getMessage());
        }
        return new FileConfig(properties);
    }

    /**
     * Appends every setting an older file does not have, with its default, to the end of
     * {@code configFile} after backing it up -- returns the keys it added.
     */
    static List<String> addMissing(Path configFile, Properties properties,
                                   Consumer<String> onError, Consumer<String> onInfo) {
        List<String> added = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        String newline = System.lineSeparator();
        for (String[] setting : SETTINGS) {
            // A key that is present with an empty value counts as present and is never
            // overwritten.
            if (properties.containsKey(setting[0])) continue;
            added.add(setting[0]);
            if (setting[2] != null) {
                text.append("# ").append(setting[2]).append(newline);
            }
            text.append(setting[0]).append('=').append(setting[1]).append(newline);
        }
        // When nothing is missing, no backup is made and the file is left untouched.
        if (added.isEmpty()) return added;

        try {
            Path backup = backupOf(configFile);
            // The backup is copied before the append, so the previous file survives a failed
            // write. Files.copy refuses an existing target, and backupOf picks an unused name.
            Files.copy(configFile, backup);
            // The file may not end with a newline -- adding our first line to such a line
            // would fuse two keys and break both.
            byte[] old = Files.readAllBytes(configFile);
            boolean endsWithNewline = old.length > 0
                    && (old[old.length - 1] == '\n' || old[old.length - 1] == '\r');
            // A file ending in "a=1" with no newline gets a newline first, then a blank line, then
            // the header. An empty file gets no leading newline.
            String block = (endsWithNewline || old.length == 0 ? "" : newline) + newline
                    + "# Added by MC-Sync: settings that did not exist when this file was written."
                    + newline + text;
            // APPEND leaves every existing byte as it was; the new block is encoded as UTF-8.
            Files.write(configFile, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            for (String[] setting : SETTINGS) {
                if (added.contains(setting[0])) {
                    // The in-memory values change only after the write succeeded, so they match
                    // the file.
                    properties.setProperty(setting[0], setting[1]);
                }
            }
            onInfo.accept("Added missing settings to " + configFile.getFileName() + " with their"
                    + " defaults: " + String.join(", ", added) + ". The previous file is "
                    + backup.getFileName() + ".");
        } catch (IOException e) {
            onError.accept("Could not add missing settings to " + configFile + ": " + e.getMessage());
            // An empty result tells the caller that neither the file nor properties received the
            // defaults.
            added.clear(); // the defaults were not applied
        }
        return added;
    }

    /** A backup name that does not collide with an earlier one, for several runs in one second. */
    public static Path backupOf(Path configFile) {
        // The stamp has one-second resolution. Locale.ROOT keeps its digits ASCII in the file
        // name.
        return backupOf(configFile, new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                .format(new Date()));
    }

    /** {@link #backupOf(Path)} with an explicit {@code stamp}. */
    static Path backupOf(Path configFile, String stamp) {
        Path backup = configFile.resolveSibling(configFile.getFileName() + ".bak-" + stamp);
        // For stamp S the names tried are "x.bak-S", then "x.bak-S-2", "x.bak-S-3", and so on
        // until one does not exist.
        for (int i = 2; Files.exists(backup); i++) {
            backup = configFile.resolveSibling(configFile.getFileName() + ".bak-" + stamp + "-" + i);
        }
        return backup;
    }

    /** @return the token from the config file, otherwise from {@code MC_SYNC_TOKEN} (may be blank). */
    public String getApiToken() {
        // A blank token or the placeholder falls through to MC_SYNC_TOKEN. A missing variable
        // yields "" rather than null.
        String token = properties.getProperty(TOKEN_KEY, "").trim();
        if (token.isEmpty() || FileConfig.TOKEN_PLACEHOLDER.equals(token)) {
            String fromEnvironment = System.getenv("MC_SYNC_TOKEN");
            token = fromEnvironment == null ? "" : fromEnvironment.trim();
        }
        return token;
    }

    /** @return whether {@code dev.mode} is switched on. */
    public boolean isDevMode() {
        // Only "true", in any case, switches this on. Anything else, including a missing key,
        // means off.
        return Boolean.parseBoolean(properties.getProperty(DEV_MODE_KEY, "false"));
    }

    /** @return the update-check mode (falls back to {@link #UPDATE_MODE_DEFAULT}). */
    public String getUpdateMode() {
        String mode = properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();
        // A blank value falls back to the default. Other values are neither validated nor
        // lower-cased here.
        return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
    }

    /** @return how Discord may run console commands (falls back to {@link #COMMAND_MODE_DEFAULT}). */
    public String getCommandMode() {
        String mode = properties.getProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT).trim();
        return mode.isEmpty() ? COMMAND_MODE_DEFAULT : mode;
    }

    /** @return the command list for {@code commands.mode=allow}. */
    public String getAllowedCommands() {
        return properties.getProperty(COMMAND_ALLOW_KEY, "").trim();
    }

    /** @return whether the console may be shown live in the Discord dashboard. */
    public boolean isLiveConsoleEnabled() {
        // These flags default to on: any value other than "false", in any case, keeps them
        // enabled.
        return !"false".equalsIgnoreCase(properties.getProperty(CONSOLE_LIVE_KEY, "true").trim());
    }

    /** @return whether performance reports are sent at all. */
    public boolean isPerformanceReportEnabled() {
        return !"false"
                .equalsIgnoreCase(properties.getProperty(PERFORMANCE_REPORT_KEY, "true").trim());
    }

    /** @return whether MC-Sync's own failures are reported to the developers. */
    public boolean isErrorReportEnabled() {
        return !"false".equalsIgnoreCase(properties.getProperty(ERROR_REPORT_KEY, "true").trim());
    }

    /** @return the outgoing-HTTP mode for flows (falls back to {@link #HTTP_MODE_DEFAULT}). */
    public String getHttpMode() {
        String mode = properties.getProperty(HTTP_MODE_KEY, HTTP_MODE_DEFAULT).trim();
        return mode.isEmpty() ? HTTP_MODE_DEFAULT : mode;
    }

    /** @return the flow-HTTP host list for {@code http.mode=allow}. */
    public String getAllowedHttpHosts() {
        return properties.getProperty(HTTP_ALLOW_KEY, "").trim();
    }

    /** @return the local-flow mode (falls back to {@link #FLOWS_MODE_DEFAULT}). */
    public String getFlowMode() {
        String mode = properties.getProperty(FLOWS_MODE_KEY, FLOWS_MODE_DEFAULT).trim();
        return mode.isEmpty() ? FLOWS_MODE_DEFAULT : mode;
    }

    /** @return the offline-queue limits, from the {@code queue.*} keys (or their defaults). */
    public QueueSettings getQueueSettings() {
        // The raw values, which may be null, are passed on unparsed; range checks and defaults
        // belong to QueueSettings.
        return QueueSettings.parse(properties.getProperty(QUEUE_MAX_AGE_KEY),
                                   properties.getProperty(QUEUE_MAX_EVENTS_KEY),
                                   properties.getProperty(QUEUE_MAX_SIZE_KEY));
    }
}
