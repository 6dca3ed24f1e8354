/*
 * Stand-in for the MC-Sync relay bot's HTTP API: the https://api.relay.example/v1/... endpoints the
 * plugin calls, and the token check in front of them and of the event stream.
 */
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the relay holds and serves. Every request needs {@code Authorization: Bearer <token>} (401
 * otherwise, and always while the console said {@code reject}); every answer carries the relay's
 * offer (gzip requests, long poll) and the pending counts. A Discord message waits until a poll
 * fetched it or a stream wrote it; a command or HTTP request stays pending until its result arrives,
 * however often it was delivered: running it once is the plugin's job.
 *
 * <p>The queues are guarded by this object, which is also what a held long poll waits on.
 */
final class RelayApi implements HttpHandler {

    static final int MAX_WAIT_SECONDS = 60;

    private final RelayStandIn relay;
    private final String token;
    private final EventStream events;
    final ProgramStore programs;
    private volatile boolean rejecting;

    private final List<JsonObject> inbox = new ArrayList<JsonObject>();
    private JsonObject lastMessage;
    private final Map<String, JsonObject> pendingCommands = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> pendingHttp = new LinkedHashMap<String, JsonObject>();
    private final Set<String> batchIds = new HashSet<String>();
    private JsonArray flowCommands = new JsonArray();
    /** Commands and HTTP requests queued so far, and how many of them a /v1/message answer has announced. */
    private long queued;
    private long announced;

    RelayApi(RelayStandIn relay, String token, EventStream events) {
        this.relay = relay;
        this.token = token;
        this.events = events;
        this.programs = new ProgramStore(relay);
    }

    /** A Discord message for polls and streams; {@code again} sends the last one unchanged. */
    String message(String text, String component, boolean again) {
        final JsonObject message;
        synchronized (this) {
            if (again && lastMessage == null) {
                return "no message sent yet";
            }
            message = again ? lastMessage.deepCopy() : new JsonObject();
            if (!again) {
                message.addProperty("message", text);
                message.addProperty("component", component);
                message.addProperty("created", OffsetDateTime.now(ZoneOffset.UTC).toString());
            }
            lastMessage = message;
            inbox.add(message);
            notifyAll();
        }
        long seq = events.append("message", message, new Runnable() {
            @Override
            public void run() {
                taken(message);
            }
        });
        return "message queued (event " + seq + "): " + message;
    }

    /** Removes that very message (a message sent twice is two messages) once a stream wrote it. */
    private synchronized void taken(JsonObject message) {
        for (Iterator<JsonObject> waiting = inbox.iterator(); waiting.hasNext(); ) {
            if (waiting.next() == message) {
                waiting.remove();
            }
        }
    }

    /** A command ("command") or HTTP request ("http"): listed as pending and pushed on the stream. */
    String pending(String type, JsonObject item) {
        synchronized (this) {
            ("http".equals(type) ? pendingHttp : pendingCommands).put(item.get("id").getAsString(), item);
            queued++;
            notifyAll(); // a held long poll answers at once, so its headers announce the new work
        }
        return type + " queued (event " + events.append(type, item, null) + "): " + item;
    }

    String flowCommands(String json) {
        JsonArray commands = JsonParser.parseString(json).getAsJsonArray();
        synchronized (this) {
            flowCommands = commands;
        }
        return "flow commands set (event " + events.append("flow_commands", null, null) + "): " + commands.size();
    }

    String flowPrograms(String json) {
        String loaded = programs.load(json);
        return loaded + " (event " + events.append("flow_programs", null, null) + ")";
    }

    void reject(boolean on) {
        rejecting = on;
    }

    /** Ends held long polls at once (the relay goes down or stops). */
    synchronized void wake() {
        notifyAll();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            headers(exchange);
            if (rejecting || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                relay.print(method + " " + path + " -> 401");
                Exchanges.json(exchange, 401, "{\"error\":\"unauthorized\"}");
            } else if ("/v1/stream".equals(path)) {
                events.serve(exchange);
            } else {
                route(exchange, method + " " + path, path.split("/"));
            }
        } catch (RuntimeException unreadable) {
            relay.print(method + " " + path + " -> 400 (" + unreadable + ")");
            Exchanges.json(exchange, 400, "{\"error\":\"bad request\"}");
        } finally {
            exchange.close();
        }
    }

    /** {@code parts} of "/v1/commands/x" are "", "v1", "commands", "x". */
    private void route(HttpExchange exchange, String request, String[] parts) throws IOException {
        if ("GET /v1/message".equals(request)) {
            messages(exchange);
        } else if ("GET /v1/commands".equals(request)) {
            list(exchange, request, pendingCommands);
        } else if ("GET /v1/http".equals(request)) {
            list(exchange, request, pendingHttp);
        } else if ("GET /v1/flow-commands/detail".equals(request) || "GET /v1/flow-commands".equals(request)) {
            JsonArray answer = new JsonArray();
            synchronized (this) {
                for (JsonElement command : flowCommands) {
                    answer.add(request.endsWith("detail") ? command : command.getAsJsonObject().get("name"));
                }
            }
            relay.print(request + " -> " + answer.size() + " command(s)");
            Exchanges.json(exchange, 200, answer.toString());
        } else if ("GET /v1/flow-programs".equals(request)) {
            programs.serve(exchange);
        } else if ("POST /v1/messages".equals(request)) {
            batch(exchange);
        } else if ("POST /v1/console".equals(request)) {
            JsonObject batch = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
            relay.print("console: " + batch.getAsJsonArray("lines").size() + " line(s), " + batch.get("dropped")
                    + " dropped" + (Exchanges.isGzip(exchange) ? " (gzip)" : ""));
            for (JsonElement line : batch.getAsJsonArray("lines")) {
                relay.print("  console | " + line.getAsString());
            }
            Exchanges.json(exchange, 200, "{}");
        } else if ("POST /v1/commands/catalogue".equals(request)) {
            JsonObject page = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
            JsonArray commands = page.remove("commands").getAsJsonArray();
            relay.print("catalogue page " + page + ": " + commands.size() + " command(s)");
            for (JsonElement command : commands) {
                relay.print("  catalogue | " + command.getAsString());
            }
            Exchanges.json(exchange, 200, "{}");
        } else if (request.startsWith("POST ") && parts.length == 4 && ("commands".equals(parts[2]) || "http".equals(parts[2]))) {
            result(exchange, parts[2], parts[3]);
        } else if (request.startsWith("POST ") && parts.length == 5 && "flow-programs".equals(parts[2])
                && "variables".equals(parts[4])) {
            programs.upload(exchange, parts[3]);
        } else {
            relay.print(request + " -> 404 (no such endpoint)");
            Exchanges.json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** GET /v1/message: the waiting messages; a long poll is held until one arrives or its wait ends. */
    private void messages(HttpExchange exchange) throws IOException {
        int wait = 0;
        String asked = exchange.getRequestHeaders().getFirst("X-MCSync-Wait");
        if (asked != null) {
            wait = Math.max(0, Math.min(MAX_WAIT_SECONDS, Integer.parseInt(asked.trim())));
        }
        JsonArray taken = new JsonArray();
        synchronized (this) {
            long end = System.currentTimeMillis() + wait * 1000L;
            try {
                while (inbox.isEmpty() && queued == announced && relay.isRunning() && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException stopping) {
                Thread.currentThread().interrupt();
            }
            for (JsonObject message : inbox) {
                taken.add(message);
            }
            inbox.clear();
            announced = queued;
        }
        if (wait > 0) {
            exchange.getResponseHeaders().set("X-MCSync-Waited", "1"); // a wait was honoured
        }
        headers(exchange);
        relay.print("GET /v1/message" + (wait > 0 ? " (wait " + wait + "s)" : "") + " -> " + taken.size() + " message(s)");
        Exchanges.json(exchange, 200, taken.toString());
    }

    private void list(HttpExchange exchange, String request, Map<String, JsonObject> pending) throws IOException {
        JsonArray answer = new JsonArray();
        synchronized (this) {
            for (JsonObject item : pending.values()) {
                answer.add(item);
            }
        }
        relay.print(request + " -> " + answer.size() + " pending");
        Exchanges.json(exchange, 200, answer.toString());
    }

    /** POST /v1/messages: a batch of interactions, stored once per X-MCSync-Batch-Id. */
    private void batch(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id");
        JsonArray interactions = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonArray();
        boolean fresh;
        synchronized (this) {
            fresh = id == null || batchIds.add(id);
        }
        relay.print("batch " + id + ": " + interactions.size() + " interaction(s)"
                + (Exchanges.isGzip(exchange) ? " (gzip)" : "") + (fresh ? "" : ", already stored: not stored again"));
        for (JsonElement interaction : fresh ? interactions : new JsonArray()) {
            relay.print("  interaction " + interaction);
        }
        Exchanges.json(exchange, 200, "{}");
    }

    /** POST /v1/commands/{id} or /v1/http/{id}: ends the pending entry; 404 when nothing is pending under the id. */
    private void result(HttpExchange exchange, String type, String id) throws IOException {
        JsonObject result = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
        JsonObject done;
        synchronized (this) {
            done = ("http".equals(type) ? pendingHttp : pendingCommands).remove(id);
        }
        JsonElement text = result.has("output") ? result.remove("output") : result.remove("body");
        relay.print(type + " result " + id + (done == null ? " (not pending -> 404)" : "") + ": " + result
                + (done == null ? "" : " for " + done));
        if (text != null && text.isJsonPrimitive()) {
            for (String line : text.getAsString().split("\n", -1)) {
                relay.print("  | " + line);
            }
        }
        Exchanges.json(exchange, done == null ? 404 : 200, "{}");
    }

    private void headers(HttpExchange exchange) {
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-MCSync-Accepts-Gzip", "1");
        headers.set("X-MCSync-Long-Poll", "1");
        synchronized (this) {
            headers.set("X-MCSync-Pending-Commands", String.valueOf(pendingCommands.size()));
            headers.set("X-MCSync-Pending-Http", String.valueOf(pendingHttp.size()));
        }
    }
}
