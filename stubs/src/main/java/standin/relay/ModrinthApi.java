/*
 * Stand-in for Modrinth's version API: GET https://api.modrinth.com/v2/project/minecraft-sync/version,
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Releases newest first, filtered as Modrinth filters them: the {@code loaders} and
 * {@code game_versions} query parameters are JSON arrays, and a release matches when it shares a value
 * with each. A release set without game versions or loaders matches any. No token: Modrinth takes none.
 */
final class ModrinthApi implements HttpHandler {

    private final RelayStandIn relay;
    private static final class Release {
        final String version;
        final List<String> gameVersions;
        final List<String> loaders;

        Release(String version, List<String> gameVersions, List<String> loaders) {
            this.version = version;
            this.gameVersions = gameVersions;
            this.loaders = loaders;
        }
    }

    /** Newest first; guarded by this. */
    private final List<Release> releases = new ArrayList<Release>();

    ModrinthApi(RelayStandIn relay) {
        this.relay = relay;
    }

    synchronized String release(String version, List<String> gameVersions, List<String> loaders) {
        releases.add(0, new Release(version, gameVersions, loaders));
        return "modrinth: release " + version + " for game versions " + (gameVersions.isEmpty() ? "any" : gameVersions)
                + ", loaders " + (loaders.isEmpty() ? "any" : loaders);
    }

    synchronized String clear() {
        releases.clear();
        return "modrinth: no releases";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Modrinth serves this route for any project id or slug; this stub answers only
            // minecraft-sync and gives 404 for every other path.
            if (!"/v2/project/minecraft-sync/version".equals(exchange.getRequestURI().getPath())) {
                relay.print("modrinth: " + exchange.getRequestURI() + " -> 404");
                Exchanges.json(exchange, 404, "{\"error\":\"not_found\"}");
                return;
            }
            Map<String, String> query = Exchanges.query(exchange);
            List<String> loaders = list(query.get("loaders"));
            List<String> gameVersions = list(query.get("game_versions"));
            JsonArray answer = new JsonArray();
            synchronized (this) {
                for (Release release : releases) {
                    if (matches(release.gameVersions, gameVersions) && matches(release.loaders, loaders)) {
                        answer.add(toJson(release.version));
                    }
                }
            }
            relay.print("modrinth: versions for loaders " + loaders + ", game versions " + gameVersions
                    + " -> " + answer.size() + " release(s)");
            Exchanges.json(exchange, 200, answer.toString());
        } finally {
            exchange.close();
        }
    }

    private static List<String> list(String filter) {
        List<String> values = new ArrayList<String>();
        if (filter != null && !filter.isEmpty()) {
            for (JsonElement value : JsonParser.parseString(filter).getAsJsonArray()) {
                values.add(value.getAsString());
            }
        }
        return values;
    }

    private static boolean matches(List<String> offered, List<String> wanted) {
        return offered.isEmpty() || wanted.isEmpty() || !Collections.disjoint(offered, wanted);
    }

    /** The fields of a Modrinth version that an update check reads. */
    private static JsonObject toJson(String version) {
        // Modrinth's version objects carry many more fields, such as id, date_published and each
        // file's url and hashes; this stub sends only these, and version_type is always release,
        // where Modrinth may also give beta or alpha.
        JsonObject file = new JsonObject();
        file.addProperty("filename", "mc-sync-" + version + ".jar");
        file.addProperty("primary", true);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonObject answer = new JsonObject();
        answer.addProperty("version_number", version);
        answer.addProperty("version_type", "release");
        answer.add("files", files);
        return answer;
    }
}
