package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The {@code User-Agent} of every request MC-Sync makes, naming the plugin build so the relay
 * (and Modrinth) can tell versions apart, e.g. {@code MC-Sync/1.4.0 (bukkit; Minecraft 1.20.4)}.
 */
public final class UserAgent {

    private UserAgent() {
    }

    public static String value() {
        BuildInfo info = BuildInfo.get();
        return "MC-Sync/" + known(info.getModVersion())
                + " (" + known(info.getLoader()) + "; Minecraft " + known(info.getMinecraftVersion()) + ")";
    }

    /**
     * An unfilled build property stays readable, and a header value must not hold a line break
     * or other control characters.
     */
    private static String known(String value) {
        if (value == null || value.trim().isEmpty()) {
            // A missing or blank build value shows as "unknown", so the header never has an empty
            // slot.
            return "unknown";
        }
        StringBuilder clean = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            // Control characters become spaces, and the final trim drops them at the ends:
            // "1.4.0\n" gives "1.4.0".
            clean.append(character < 0x20 || character == 0x7f ? ' ' : character);
        }
        return clean.toString().trim();
    }
}
