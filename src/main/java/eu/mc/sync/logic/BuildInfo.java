package eu.mc.sync.logic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * What this build of MC-Sync is: the loader it was built for, the Minecraft version and its own
 * version. The build writes them into {@code mc-sync-build.properties}; the update check, the
 * status and the version warning read them from here.
 */
public final class BuildInfo {

    /**
     * The leading slash makes the path absolute: the file is looked up at the classpath root, not
     * beside this class's package.
     */
    static final String RESOURCE = "/mc-sync-build.properties";

    /**
     * Volatile, so a BuildInfo built on one thread is seen whole on another.
     */
    private static volatile BuildInfo current;

    private final String loader;
    private final String minecraftVersion;
    private final String modVersion;

    BuildInfo(String loader, String minecraftVersion, String modVersion) {
        this.loader = known(loader);
        this.minecraftVersion = known(minecraftVersion);
        this.modVersion = known(modVersion);
    }

    /**
     * This build's information, read once. A missing or unreadable file gives a BuildInfo whose
     * parts are all unknown rather than a failure: the information only informs.
     */
    public static BuildInfo get() {
        BuildInfo info = current;
        // Two first callers may both read the file. Each builds an equal BuildInfo and the last
        // write wins, so the outcome is the same.
        if (info == null) {
            info = read();
            current = info;
        }
        return info;
    }

    private static BuildInfo read() {
        Properties properties = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Left empty: every part is then unknown.
        }
        return new BuildInfo(properties.getProperty("loader"), properties.getProperty("minecraftVersion"),
                properties.getProperty("modVersion"));
    }

    /**
     * Null for a part the build did not fill in: blank, or still the unfiltered placeholder
     * {@code ${...}} of a build that skipped resource filtering.
     */
    private static String known(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        // "${project.version}" gives null, as does "  ". " 1.4.0 " gives "1.4.0".
        return trimmed.isEmpty() || trimmed.contains("${") ? null : trimmed;
    }

    /** The loader, e.g. {@code bukkit}; null when unknown. */
    public String getLoader() {
        return loader;
    }

    /** The Minecraft version built for, e.g. {@code 1.20.4}; null when unknown. */
    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    /** MC-Sync's own version, e.g. {@code 1.4.0}; null when unknown. */
    public String getModVersion() {
        return modVersion;
    }

    /** E.g. {@code MC-Sync 1.4.0 (bukkit, Minecraft 1.20.4)}; unknown parts are said to be unknown. */
    @Override
    public String toString() {
        return "MC-Sync " + (modVersion == null ? "(version unknown)" : modVersion)
                + " (" + (loader == null ? "unknown loader" : loader)
                + ", Minecraft " + (minecraftVersion == null ? "unknown" : minecraftVersion) + ")";
    }
}
