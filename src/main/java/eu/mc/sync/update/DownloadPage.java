package eu.mc.sync.update;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The one address updates point at: Modrinth's own version list of this project, filtered on the
 * running loader and Minecraft version.
 */
public final class DownloadPage {

    static final String BASE = "https://modrinth.com/project/minecraft-sync/versions";

    private DownloadPage() {
    }

    /** The Modrinth version list for the running loader and Minecraft version. */
    public static String of(String loader, String minecraftVersion) {
        StringBuilder url = new StringBuilder(BASE);
        // glue switches from '?' to '&' after the first parameter. ("fabric", "1.20.1") gives
        // BASE?l=fabric&g=1.20.1. (null, "1.20.1") gives BASE?g=1.20.1.
        char glue = '?';
        if (loader != null && !loader.isEmpty()) {
            url.append(glue).append("l=").append(encode(loader));
            glue = '&';
        }
        if (minecraftVersion != null && !minecraftVersion.isEmpty()) {
            url.append(glue).append("g=").append(encode(minecraftVersion));
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // Form encoding, so a space becomes '+'.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value; // UTF-8 is always supported, this is unreachable
        }
    }
}
