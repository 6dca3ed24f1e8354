/*
 * Stand-in for Modrinth's public version API: GET https://api.modrinth.com/v2/project/{slug}/version,
 * answered from the releases the stand-in's console sets.
 */
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The release list of the project {@value #PROJECT_SLUG}, newest first, filtered the way Modrinth
 * filters it: {@code loaders} and {@code game_versions} are JSON arrays in the query, and a release
 * matches when it shares a value with each given filter. A release set without game versions or
 * loaders matches any.
 *
 * <p>Modrinth takes no credentials, so no token is checked here.
 */
final class ModrinthApi implements HttpHandler {

    static final String PROJECT_SLUG = "minecraft-sync";

    private static final String PROJECT_ID = "mcsyncpj";

    /** One release as the console set it. */
    private static final class Release {
        final String version;
        final List<String> gameVersions;
        final List<String> loaders;
        final String published;

        Release(String version, List<String> gameVersions, List<String> loaders) {
            this.version = version;
            this.gameVersions = gameVersions;
            this.loaders = loaders;
            this.published = OffsetDateTime.now(ZoneOffset.UTC).toString();
        }
    }

    private final RelayStandIn relay;

    /** Newest first. Guarded by this. */
    private final List<Release> releases = new ArrayList<Release>();

    ModrinthApi(RelayStandIn relay) {
        this.relay = relay;
    }

    synchronized String release(String version, List<String> gameVersions, List<String> loaders) {
        releases.add(0, new Release(version, gameVersions, loaders));
        return "modrinth: release " + version + " for game versions "
                + (gameVersions.isEmpty() ? "any" : gameVersions) + ", loaders " + (loaders.isEmpty() ? "any" : loaders);
    }

    synchronized String clear() {
        int had = releases.size();
        releases.clear();
        return "modrinth: " + had + " release(s) removed";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String prefix = "/v2/project/";
            String suffix = "/version";
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(prefix) || !path.endsWith(suffix)) {
                relay.print("modrinth: " + exchange.getRequestMethod() + " " + path + " -> 404");
                Exchanges.json(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            String slug = path.substring(prefix.length(), path.length() - suffix.length());
            if (!PROJECT_SLUG.equals(slug)) {
                relay.print("modrinth: versions of unknown project " + slug + " -> 404");
                Exchanges.json(exchange, 404, "{\"error\":\"not_found\",\"description\":\"project not found\"}");
                return;
            }
            Map<String, String> query = Exchanges.query(exchange);
            List<String> loaders = list(query.get("loaders"));
            List<String> gameVersions = list(query.get("game_versions"));
            JsonArray answer = new JsonArray();
            synchronized (this) {
                for (Release release : releases) {
                    if (matches(release.loaders, loaders) && matches(release.gameVersions, gameVersions)) {
                        answer.add(toJson(release, loaders, gameVersions));
                    }
                }
            }
            relay.print("modrinth: GET versions loaders=" + loaders + " game_versions=" + gameVersions
                    + " -> " + answer.size() + " release(s)");
            Exchanges.json(exchange, 200, answer.toString());
        } catch (RuntimeException broken) {
            relay.print("modrinth: could not answer: " + broken);
            Exchanges.json(exchange, 400, "{\"error\":\"invalid_input\"}");
        } finally {
            exchange.close();
        }
    }

    /** Reads a query filter such as {@code ["bukkit"]}; an absent one filters nothing. */
    private static List<String> list(String filter) {
        List<String> values = new ArrayList<String>();
        if (filter == null || filter.trim().isEmpty()) {
            return values;
        }
        JsonElement parsed = JsonParser.parseString(filter);
        if (parsed.isJsonArray()) {
            for (JsonElement value : parsed.getAsJsonArray()) {
                values.add(value.getAsString());
            }
        } else {
            values.add(parsed.getAsString());
        }
        return values;
    }

    private static boolean matches(List<String> offered, List<String> wanted) {
        return offered.isEmpty() || wanted.isEmpty() || !Collections.disjoint(offered, wanted);
    }

    /** The fields Modrinth gives a version; a release set for "any" names what was asked for. */
    private static JsonObject toJson(Release release, List<String> loaders, List<String> gameVersions) {
        JsonObject version = new JsonObject();
        version.addProperty("id", "v" + Integer.toHexString(release.version.hashCode()));
        version.addProperty("project_id", PROJECT_ID);
        version.addProperty("name", "MC-Sync " + release.version);
        version.addProperty("version_number", release.version);
        version.addProperty("version_type", "release");
        version.add("game_versions", array(release.gameVersions.isEmpty() ? gameVersions : release.gameVersions));
        version.add("loaders", array(release.loaders.isEmpty() ? loaders : release.loaders));
        version.addProperty("date_published", release.published);
        JsonObject file = new JsonObject();
        String fileName = "mc-sync-" + release.version + ".jar";
        file.addProperty("url", "https://cdn.modrinth.com/data/" + PROJECT_ID + "/versions/" + release.version + "/" + fileName);
        file.addProperty("filename", fileName);
        file.addProperty("primary", true);
        JsonArray files = new JsonArray();
        files.add(file);
        version.add("files", files);
        return version;
    }

    private static JsonArray array(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }
}
