package eu.mc.sync.update;

import java.util.Locale;

/**
 * The configured {@code update.mode}: {@code notify} (the default) looks for new releases and
 * reports them, {@code off} never asks Modrinth.
 *
 * <p>Earlier versions also had {@code install}, which replaced the jar on its own. That mode was
 * removed: a config that still says {@code install} is read as {@code notify}, and
 * {@link UpdateService} tells the operator so once.
 */
public enum UpdateMode {

    OFF("off"),
    NOTIFY("notify");

    /** The removed mode, still recognised so it can be announced and mapped to notify. */
    private static final String REMOVED_INSTALL = "install";

    private final String configValue;

    UpdateMode(String configValue) {
        this.configValue = configValue;
    }

    /**
     * Reads a configured value. Anything that is not {@code off} -- a missing value, a typo, the
     * removed {@code install} -- means {@code notify}: being told about a release does no harm,
     * silently never checking would.
     */
    public static UpdateMode parse(String configured) {
        if (configured == null) {
            return NOTIFY;
        }
        // Locale.ROOT makes "OFF" and "INSTALL" lowercase the same under every default locale,
        // Turkish included.
        String value = configured.trim().toLowerCase(Locale.ROOT);
        // A plain-text config (FileConfig) hands over an unquoted "false" as it is written.
        if (OFF.configValue.equals(value) || "false".equals(value)) {
            return OFF;
        }
        return NOTIFY;
    }

    /** Whether a configured value is the removed {@code install} mode. */
    public static boolean isRemovedInstall(String configured) {
        // This uses the same trim and case rules as parse, so " INSTALL " is recognised.
        return configured != null && REMOVED_INSTALL.equals(configured.trim().toLowerCase(Locale.ROOT));
    }

    /** The value as it is written in the config, and shown by {@code /mcsync status}. */
    public String configValue() {
        return configValue;
    }

    /** Whether this mode asks Modrinth for newer releases at all. */
    public boolean checksForUpdates() {
        // Every mode except OFF checks, including any mode added later.
        return this != OFF;
    }
}
