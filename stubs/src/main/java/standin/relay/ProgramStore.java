/*
 * Stand-in for the MC-Sync relay bot's flow program endpoints: GET /v1/flow-programs and
 * POST /v1/flow-programs/{uuid}/variables.
 */
package standin.relay;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The flow program package the console set and the relay's variables of each program, as snapshots
 * {@code {"epoch": n, "vars": {...}}}. A program's {@code variables} in the package are the relay's
 * starting point; the package is served with the current snapshots in their place, so its ETag
 * changes when they do. An upload naming the relay's epoch is kept; one naming another gets 409 and
 * the relay's snapshot.
 */
final class ProgramStore {

    private final RelayStandIn relay;
    /** Guarded by this, like the maps. */
    private JsonObject pack = JsonParser.parseString("{\"version\":1,\"programs\":[]}").getAsJsonObject();
    private final Map<String, JsonObject> programs = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> snapshots = new LinkedHashMap<String, JsonObject>();

    ProgramStore(RelayStandIn relay) {
        this.relay = relay;
    }

    /**
     * Takes a package. A new program, or one whose package epoch is newer than the relay's, starts
     * from the package's variables; the others keep the relay's.
     */
    synchronized String load(String json) {
        JsonObject loaded = JsonParser.parseString(json).getAsJsonObject();
        Map<String, JsonObject> byUuid = new LinkedHashMap<String, JsonObject>();
        for (JsonElement program : loaded.getAsJsonArray("programs")) {
            byUuid.put(program.getAsJsonObject().get("uuid").getAsString(), program.getAsJsonObject());
        }
        pack = loaded;
        programs.clear();
        programs.putAll(byUuid);
        snapshots.keySet().retainAll(byUuid.keySet());
        for (Map.Entry<String, JsonObject> program : byUuid.entrySet()) {
            JsonObject start = packaged(program.getValue());
            JsonObject held = snapshots.get(program.getKey());
            if (held == null || epoch(start) > epoch(held)) {
                snapshots.put(program.getKey(), start);
            }
        }
        return "flow programs set: " + (byUuid.isEmpty() ? "none" : byUuid.keySet());
    }

    /** A new epoch for a program: the given values, or the package's when none are given. */
    synchronized String reset(String uuid, Map<String, String> values) {
        if (!programs.containsKey(uuid)) {
            return "no flow program " + uuid;
        }
        JsonObject fresh = packaged(programs.get(uuid));
        fresh.addProperty("epoch", epoch(snapshots.get(uuid)) + 1);
        if (!values.isEmpty()) {
            JsonObject vars = new JsonObject();
            for (Map.Entry<String, String> value : values.entrySet()) {
                vars.addProperty(value.getKey(), value.getValue());
            }
            fresh.add("vars", vars);
        }
        snapshots.put(uuid, fresh);
        return "variables of " + uuid + " reset: " + fresh;
    }

    /** GET /v1/flow-programs: the package with its ETag, or 304 while the client holds that one. */
    void serve(HttpExchange exchange) throws IOException {
        String served;
        synchronized (this) {
            JsonObject copy = pack.deepCopy();
            for (JsonElement program : copy.getAsJsonArray("programs")) {
                JsonObject snapshot = snapshots.get(program.getAsJsonObject().get("uuid").getAsString());
                program.getAsJsonObject().add("variables", snapshot.deepCopy());
            }
            served = copy.toString();
        }
        String etag = "\"" + Integer.toHexString(served.hashCode()) + "\"";
        boolean unchanged = etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"));
        relay.print("GET /v1/flow-programs (flow mode " + exchange.getRequestHeaders().getFirst("X-MCSync-Flow-Mode")
                + ") -> " + (unchanged ? "304 unchanged" : "200, ETag " + etag));
        exchange.getResponseHeaders().set("ETag", etag);
        Exchanges.json(exchange, unchanged ? 304 : 200, served);
    }

    /** POST /v1/flow-programs/{uuid}/variables: kept at the relay's epoch, 409 with its snapshot otherwise. */
    void upload(HttpExchange exchange, String uuid) throws IOException {
        JsonObject sent = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
        int status;
        String answer;
        synchronized (this) {
            JsonObject held = snapshots.get(uuid);
            if (held == null) {
                status = 404;
                answer = "{\"error\":\"unknown flow program\"}";
            } else if (sent.has("epoch") && sent.get("epoch").getAsLong() == epoch(held)) {
                status = 200;
                snapshots.put(uuid, sent);
                answer = sent.toString();
            } else {
                status = 409;
                answer = held.toString();
            }
        }
        relay.print("variables of " + uuid + ": " + sent + " -> " + status + (status == 409 ? " with " + answer : ""));
        Exchanges.json(exchange, status, answer);
    }

    /** The program's variables as its package gives them; epoch 0 and none when it gives none. */
    private static JsonObject packaged(JsonObject program) {
        JsonElement given = program.get("variables");
        JsonObject snapshot = given != null && given.isJsonObject() ? given.getAsJsonObject().deepCopy() : new JsonObject();
        if (!snapshot.has("epoch")) {
            snapshot.addProperty("epoch", 0);
        }
        if (!snapshot.has("vars")) {
            snapshot.add("vars", new JsonObject());
        }
        return snapshot;
    }

    private static long epoch(JsonObject snapshot) {
        return snapshot.get("epoch").getAsLong();
    }
}
