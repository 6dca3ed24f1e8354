package eu.mc.sync.logic;

import eu.mc.sync.update.DownloadPage;

/**
 * Compares the Minecraft version a build was made for with the one the server runs, so the
 * operator learns up front that a download does not match the server.
 */
public final class VersionCheck {

    private VersionCheck() {
    }

    /**
     * @param info          this build.
     * @param serverVersion the server's Minecraft version, e.g. {@code 1.20.4}; null when unknown.
     * @return null when the versions agree or either is unknown; otherwise a warning that names
     *         both and where the matching build is.
     */
    public static String problem(BuildInfo info, String serverVersion) {
        if (info == null) {
            return null;
        }
        // Comparison uses the normalized forms, so "1.21" and "1.21.0" agree and give no warning.
        String built = normalized(info.getMinecraftVersion());
        String running = normalized(serverVersion);
        if (built == null || running == null || built.equals(running)) {
            return null;
        }
        // Reaching here means both values are non-null and non-blank, so trim() is safe. The
        // warning shows them as written, not normalized.
        return "This MC-Sync build is made for Minecraft " + info.getMinecraftVersion().trim()
                + ", but the server runs Minecraft " + serverVersion.trim()
                + ". Some features may not work. The build for this server is at "
                + DownloadPage.of(info.getLoader(), serverVersion.trim());
    }

    /**
     * A version without surrounding blanks and without trailing ".0" parts: {@code 1.21} and
     * {@code 1.21.0} name the same release. Null when blank.
     */
    static String normalized(String version) {
        if (version == null || version.trim().isEmpty()) {
            return null;
        }
        String value = version.trim();
        while (value.endsWith(".0") && value.indexOf('.') < value.length() - 2) {
            value = value.substring(0, value.length() - 2);
        }
        return value;
    }
}
