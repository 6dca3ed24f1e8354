package eu.mc.sync.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.rest.util.UserAgent;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds the newest release of MC-Sync on Modrinth's public API. No credentials are sent.
 */
public final class ModrinthCatalog {

    static final String PROJECT_SLUG = "minecraft-sync";
    static final String API_BASE = "https://api.modrinth.com/v2";

    /** Only ever talk to this host; no Modrinth response may move us anywhere else. */
    static final String ALLOWED_HOST = "modrinth.com";

    /** Modrinth's version type for a stable release; betas and alphas are not offered as updates. */
    private static final String RELEASE = "release";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private final Gson gson;

    public ModrinthCatalog(Gson gson) {
        this.gson = gson;
    }

    /**
     * Returns the newest release compatible with the given loader and Minecraft version, or null when
     * Modrinth has none.
     *
     * <p>Compatibility is filtered server-side: the project also carries releases for other Minecraft
     * versions and loaders.
     */
    public AvailableUpdate findLatest(String loader, String minecraftVersion) throws IOException {
        // "fabric" and "1.20.1" become
        // loaders=%5B%22fabric%22%5D&game_versions=%5B%221.20.1%22%5D.
        String url = API_BASE + "/project/" + PROJECT_SLUG + "/version"
                + "?loaders=" + encodeJsonArray(loader)
                + "&game_versions=" + encodeJsonArray(minecraftVersion);
        JsonArray versions = readArray(url);
        AvailableUpdate newest = null;
        for (JsonElement element : versions) {
            AvailableUpdate candidate = toUpdate(element);
            if (candidate == null) {
                continue;
            }
            // The first usable candidate is kept unless a later one isNewerThan it, so list order
            // decides between versions that compare equal.
            if (newest == null || candidate.getVersion().isNewerThan(newest.getVersion())) {
                newest = candidate;
            }
        }
        return newest;
    }

    /**
     * Refuses a response whose final URL, after redirects, left modrinth.com. This can only be checked
     * once the request has been made, so it runs before the body is read.
     */
    private static void requireAllowedDestination(HttpURLConnection connection) throws IOException {
        // After following redirects, getURL reports the final location, not the requested one.
        URI finalUri = URI.create(connection.getURL().toString());
        if (!isAllowedHost(finalUri)) {
            throw new IOException("Request redirected outside " + ALLOWED_HOST + ": " + finalUri);
        }
    }

    private JsonArray readArray(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw new IOException("Modrinth returned HTTP " + status);
            }
            // Runs after the status check and before any body byte is parsed.
            requireAllowedDestination(connection);
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            try {
                return gson.fromJson(reader, JsonArray.class);
            } catch (JsonParseException unreadable) {
                throw new IOException("Invalid response from Modrinth: " + unreadable.getMessage(), unreadable);
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads one Modrinth version object, or null when it does not describe something we would offer as
     * an update -- not a stable release, no version number we can compare, no file to download.
     */
    static AvailableUpdate toUpdate(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject version = element.getAsJsonObject();
        // Only an exact "release" qualifies. Missing or blank types are rejected.
        if (!RELEASE.equals(stringOrNull(version, "version_type"))) {
            return null;
        }
        ModVersion number = ModVersion.parse(stringOrNull(version, "version_number"));
        if (number == null) {
            return null;
        }
        JsonObject file = primaryFile(version);
        if (file == null) {
            return null;
        }
        String fileName = stringOrNull(file, "filename");
        if (fileName == null) {
            return null;
        }
        return new AvailableUpdate(number, fileName);
    }

    /** The file Modrinth marks as primary, falling back to the first one listed. */
    private static JsonObject primaryFile(JsonObject version) {
        JsonElement files = version.get("files");
        // A version without a file list, or with an empty one, cannot be offered.
        if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) {
            return null;
        }
        JsonArray array = files.getAsJsonArray();
        for (JsonElement element : array) {
            if (element.isJsonObject()) {
                JsonElement primary = element.getAsJsonObject().get("primary");
                if (primary != null && !primary.isJsonNull() && primary.getAsBoolean()) {
                    return element.getAsJsonObject();
                }
            }
        }
        // If nothing is marked primary, the first entry is used. When that entry is not an object,
        // the version is dropped even if later entries are objects.
        JsonElement first = array.get(0);
        return first.isJsonObject() ? first.getAsJsonObject() : null;
    }

    private static String stringOrNull(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        String value = element.getAsString();
        // Blank values count as absent. Anything else is returned trimmed.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String encodeJsonArray(String value) throws IOException {
        return URLEncoder.encode("[\"" + value + "\"]", StandardCharsets.UTF_8.name());
    }

    /**
     * Only https and only the Modrinth host -- nothing the server sends us gets to point the mod
     * elsewhere.
     */
    static boolean isAllowedHost(URI uri) {
        String host = uri.getHost();
        // Opaque or relative URIs have no host. Every scheme but https is refused.
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String lower = host.toLowerCase(Locale.ROOT);
        // The leading dot makes "api.modrinth.com" pass while "xmodrinth.com" is refused.
        return lower.equals(ALLOWED_HOST) || lower.endsWith("." + ALLOWED_HOST);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection;
        try {
            URI uri = new URI(url);
            // Checked before any connection is opened.
            if (!isAllowedHost(uri)) {
                throw new IOException("Refusing to request " + url + " (only https on " + ALLOWED_HOST + " is allowed)");
            }
            connection = (HttpURLConnection) uri.toURL().openConnection();
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid URL: " + url, invalid);
        }
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        // Identify this client to Modrinth.
        connection.setRequestProperty("User-Agent", UserAgent.value());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Redirects are followed, which is why readArray checks the final host afterwards.
        connection.setInstanceFollowRedirects(true);
        return connection;
    }
}
