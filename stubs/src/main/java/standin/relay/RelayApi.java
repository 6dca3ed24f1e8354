/*
 * Stand-in for the MC-Sync relay bot's HTTP API: every https://api.relay.example/v1/... endpoint the
 * plugin calls (and the event stream of api.relay-hub.example, handed to EventStream).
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The relay's endpoints and what they hold: Discord messages waiting to be fetched, commands and HTTP
 * requests waiting for their results, flow command definitions, flow programs and their variables.
 *
 * <p>Everything under /v1 needs {@code Authorization: Bearer <token>} (401 otherwise, and always while
 * the console said {@code reject}). Every answer but the stream carries the relay's offer
 * ({@code X-MCSync-Accepts-Gzip: 1}, {@code X-MCSync-Long-Poll: 1}) and what is pending
 * ({@code X-MCSync-Pending-Commands}, {@code X-MCSync-Pending-Http}).
 *
 * <p>A Discord message waits until a poll fetched it or a stream wrote it. A command or HTTP request
 * stays pending until its result arrives, however often it was delivered: the plugin, not the relay,
 * makes sure it runs once.
 *
 * <p>Thread-safety: the queues are guarded by this object, which is also what a held long poll waits on.
 */
final class RelayApi implements HttpHandler {

    /** The longest X-MCSync-Wait honoured. */
    static final int MAX_WAIT_SECONDS = 60;

    /** A Discord message; compared by identity, so a message sent twice is two messages. */
    private static final class Message {
        final JsonObject json;

        Message(JsonObject json) {
            this.json = json;
        }
    }

    private final RelayStandIn relay;
    private final String token;
    private final EventStream events;
    private final ProgramStore programs = new ProgramStore();

    private volatile boolean rejecting;

    private final Deque<Message> inbox = new ArrayDeque<Message>();
    private JsonObject lastMessage;
    private final Map<String, JsonObject> pendingCommands = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> pendingHttp = new LinkedHashMap<String, JsonObject>();
    private final Set<String> batchIds = new HashSet<String>();
    private String flowCommands = "[]";

    RelayApi(RelayStandIn relay, String token, EventStream events) {
        this.relay = relay;
        this.token = token;
        this.events = events;
    }

    // ---- what the console does -------------------------------------------------------------------

    /** Queues a Discord message for polls and streams. */
    String message(String text, String component) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        if (component != null) {
            message.addProperty("component", component);
        }
        message.addProperty("created", OffsetDateTime.now(ZoneOffset.UTC).toString());
        return queue(message);
    }

    /** Queues the last message once more, unchanged: same text, same creation time. */
    String again() {
        JsonObject last;
        synchronized (this) {
            last = lastMessage;
        }
        if (last == null) {
            return "no message sent yet";
        }
        return queue(last.deepCopy());
    }

    private String queue(JsonObject json) {
        final Message message = new Message(json);
        synchronized (this) {
            lastMessage = json;
            inbox.addLast(message);
            notifyAll();
        }
        long seq = events.append("message", json.deepCopy(), new Runnable() {
            @Override
            public void run() {
                delivered(message);
            }
        });
        return "message queued (event " + seq + "): " + json;
    }

    private synchronized void delivered(Message message) {
        inbox.remove(message);
    }

    /** Issues a command as a Discord user: listed as pending and pushed on the stream. */
    String command(String id, String user, String line) {
        JsonObject command = new JsonObject();
        command.addProperty("id", id);
        command.addProperty("command", line);
        command.addProperty("issuedBy", user);
        synchronized (this) {
            pendingCommands.put(id, command);
            notifyAll();
        }
        long seq = events.append("command", command.deepCopy(), null);
        return "command " + id + " queued (event " + seq + "): " + line + " (by " + user + ")";
    }

    /** Queues an outgoing HTTP request: listed as pending and pushed on the stream. */
    String http(String id, String method, String url, String body) {
        JsonObject request = new JsonObject();
        request.addProperty("id", id);
        request.addProperty("method", method);
        request.addProperty("url", url);
        request.addProperty("body", body);
        synchronized (this) {
            pendingHttp.put(id, request);
            notifyAll();
        }
        long seq = events.append("http", request.deepCopy(), null);
        return "http request " + id + " queued (event " + seq + "): " + method + " " + url;
    }

    /** Sets the flow command definitions (a JSON array of {name, help, args}) and nudges. */
    String flowCommands(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonArray()) {
            throw new IllegalArgumentException("flow command definitions are a JSON array");
        }
        synchronized (this) {
            flowCommands = parsed.toString();
        }
        long seq = events.append("flow_commands", null, null);
        return "flow commands set (event " + seq + "): " + names(parsed.getAsJsonArray());
    }

    /** Sets the flow program package and nudges. */
    String flowPrograms(String json) {
        String loaded = programs.load(json);
        long seq = events.append("flow_programs", null, null);
        return loaded + " (event " + seq + ")";
    }

    String resetVariables(String uuid, Map<String, String> values) {
        return programs.reset(uuid, values);
    }

    void reject(boolean on) {
        rejecting = on;
    }

    /** Ends held long polls at once (the relay goes down or stops). */
    synchronized void wake() {
        notifyAll();
    }

    // ---- the endpoints ---------------------------------------------------------------------------

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (!authorized(exchange)) {
                relay.print(method + " " + path + " -> 401 (" + (rejecting ? "token rejected" : "wrong or missing token") + ")");
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            if ("GET".equals(method) && "/v1/stream".equals(path)) {
                events.serve(exchange);
                return;
            }
            route(exchange, method, path);
        } catch (RuntimeException unreadable) {
            relay.print(method + " " + path + " -> 400 (" + unreadable + ")");
            answer(exchange, 400, "{\"error\":" + Exchanges.quote(String.valueOf(unreadable.getMessage())) + "}");
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String given = exchange.getRequestHeaders().getFirst("Authorization");
        return !rejecting && given != null && given.equals("Bearer " + token);
    }

    private void route(HttpExchange exchange, String method, String path) throws IOException {
        String[] parts = path.substring(1).split("/");
        if ("GET".equals(method)) {
            if ("/v1/message".equals(path)) {
                messages(exchange);
            } else if ("/v1/commands".equals(path)) {
                pending(exchange, "commands", pendingCommands);
            } else if ("/v1/http".equals(path)) {
                pending(exchange, "http", pendingHttp);
            } else if ("/v1/flow-commands/detail".equals(path)) {
                String body;
                synchronized (this) {
                    body = flowCommands;
                }
                relay.print("GET " + path + " -> " + JsonParser.parseString(body).getAsJsonArray().size() + " command(s)");
                answer(exchange, 200, body);
            } else if ("/v1/flow-commands".equals(path)) {
                JsonArray names = new JsonArray();
                synchronized (this) {
                    for (JsonElement command : JsonParser.parseString(flowCommands).getAsJsonArray()) {
                        names.add(command.getAsJsonObject().get("name"));
                    }
                }
                relay.print("GET " + path + " -> " + names.size() + " name(s)");
                answer(exchange, 200, names.toString());
            } else if ("/v1/flow-programs".equals(path)) {
                flowPrograms(exchange);
            } else {
                unknown(exchange, method, path);
            }
            return;
        }
        if (!"POST".equals(method)) {
            unknown(exchange, method, path);
            return;
        }
        if ("/v1/messages".equals(path)) {
            batch(exchange);
        } else if ("/v1/console".equals(path)) {
            console(exchange);
        } else if ("/v1/commands/catalogue".equals(path)) {
            catalogue(exchange);
        } else if (parts.length == 3 && "commands".equals(parts[1])) {
            result(exchange, "command", parts[2], pendingCommands, "command");
        } else if (parts.length == 3 && "http".equals(parts[1])) {
            result(exchange, "http", parts[2], pendingHttp, "url");
        } else if (parts.length == 4 && "flow-programs".equals(parts[1]) && "variables".equals(parts[3])) {
            ProgramStore.Upload upload = programs.upload(parts[2], Exchanges.body(exchange));
            relay.print(upload.printed);
            answer(exchange, upload.status, upload.body);
        } else {
            unknown(exchange, method, path);
        }
    }

    /** GET /v1/message: hands out the waiting messages, holding a long poll until one arrives. */
    private void messages(HttpExchange exchange) throws IOException {
        int wait = waitSeconds(exchange.getRequestHeaders().getFirst("X-MCSync-Wait"));
        JsonArray taken = new JsonArray();
        try {
            synchronized (this) {
                long end = System.currentTimeMillis() + wait * 1000L;
                while (inbox.isEmpty() && relay.isRunning()) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    wait(left);
                }
                while (!inbox.isEmpty()) {
                    taken.add(inbox.removeFirst().json);
                }
            }
        } catch (InterruptedException stopping) {
            Thread.currentThread().interrupt();
        }
        if (wait > 0) {
            exchange.getResponseHeaders().set("X-MCSync-Waited", "1");
        }
        relay.print("GET /v1/message" + (wait > 0 ? " (wait " + wait + "s)" : "") + " -> " + taken.size() + " message(s)");
        answer(exchange, 200, taken.toString());
    }

    private static int waitSeconds(String header) {
        if (header == null) {
            return 0;
        }
        try {
            return Math.max(0, Math.min(MAX_WAIT_SECONDS, Integer.parseInt(header.trim())));
        } catch (NumberFormatException unreadable) {
            return 0;
        }
    }

    private void pending(HttpExchange exchange, String what, Map<String, JsonObject> pending) throws IOException {
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (JsonObject item : pending.values()) {
                list.add(item);
            }
        }
        relay.print("GET /v1/" + what + " -> " + list.size() + " pending");
        answer(exchange, 200, list.toString());
    }

    /** POST /v1/messages: stores and prints a batch of interactions once per batch id. */
    private void batch(HttpExchange exchange) throws IOException {
        String batchId = exchange.getRequestHeaders().getFirst("X-MCSync-Batch-Id");
        boolean gzip = Exchanges.isGzip(exchange);
        JsonArray interactions = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonArray();
        boolean fresh;
        synchronized (this) {
            fresh = batchId == null || batchIds.add(batchId);
        }
        if (!fresh) {
            relay.print("batch " + batchId + " again: already stored, " + interactions.size() + " interaction(s) not stored twice");
        } else {
            relay.print("batch " + batchId + ": " + interactions.size() + " interaction(s)" + (gzip ? " (gzip)" : ""));
            for (JsonElement interaction : interactions) {
                relay.print("  interaction " + interaction);
            }
        }
        answer(exchange, 200, "{\"stored\":" + (fresh ? interactions.size() : 0) + "}");
    }

    /** POST /v1/console: prints the live console lines. */
    private void console(HttpExchange exchange) throws IOException {
        boolean gzip = Exchanges.isGzip(exchange);
        JsonObject batch = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
        JsonArray lines = batch.has("lines") ? batch.getAsJsonArray("lines") : new JsonArray();
        long dropped = batch.has("dropped") ? batch.get("dropped").getAsLong() : 0;
        relay.print("console: " + lines.size() + " line(s), " + dropped + " dropped" + (gzip ? " (gzip)" : ""));
        for (JsonElement line : lines) {
            relay.print("  console | " + line.getAsString());
        }
        answer(exchange, 200, "{}");
    }

    /** POST /v1/commands/catalogue: prints one page of the command catalogue. */
    private void catalogue(HttpExchange exchange) throws IOException {
        JsonObject page = JsonParser.parseString(Exchanges.body(exchange)).getAsJsonObject();
        List<String> commands = new ArrayList<String>();
        if (page.has("commands") && page.get("commands").isJsonArray()) {
            for (JsonElement command : page.getAsJsonArray("commands")) {
                commands.add(command.getAsString());
            }
        }
        relay.print("catalogue page " + text(page, "page") + "/" + text(page, "pages") + " (" + text(page, "total")
                + " commands, fingerprint " + text(page, "fingerprint") + "): " + commands.size() + " on this page");
        for (String command : commands) {
            relay.print("  catalogue | " + command);
        }
        answer(exchange, 200, "{}");
    }

    /**
     * POST /v1/commands/{id} and /v1/http/{id}: prints a result and ends the pending entry; a result
     * for nothing pending (unknown, or reported before) is printed and answered 404.
     */
    private void result(HttpExchange exchange, String kind, String id, Map<String, JsonObject> pending,
                        String describedBy) throws IOException {
        JsonElement result = JsonParser.parseString(Exchanges.body(exchange));
        JsonObject done;
        synchronized (this) {
            done = pending.remove(id);
        }
        if (done == null) {
            relay.print(kind + " result for " + id + ", which is not pending: " + result + " -> 404");
            answer(exchange, 404, "{\"error\":\"not pending\"}");
            return;
        }
        StringBuilder line = new StringBuilder(kind).append(" result ").append(id)
                .append(" (").append(text(done, describedBy)).append("):");
        List<String> texts = new ArrayList<String>();
        if (result.isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().entrySet()) {
                boolean longText = "output".equals(field.getKey()) || "body".equals(field.getKey());
                if (longText && field.getValue().isJsonPrimitive()) {
                    texts.add(field.getValue().getAsString());
                } else {
                    line.append(' ').append(field.getKey()).append('=').append(field.getValue());
                }
            }
        } else {
            line.append(' ').append(result);
        }
        relay.print(line.toString());
        for (String text : texts) {
            for (String textLine : text.split("\n", -1)) {
                relay.print("  | " + textLine);
            }
        }
        answer(exchange, 200, "{}");
    }

    /** GET /v1/flow-programs: the package with its ETag, or 304 while the client holds it. */
    private void flowPrograms(HttpExchange exchange) throws IOException {
        String served = programs.served();
        String etag = ProgramStore.etagOf(served);
        String known = exchange.getRequestHeaders().getFirst("If-None-Match");
        String mode = exchange.getRequestHeaders().getFirst("X-MCSync-Flow-Mode");
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(known)) {
            relay.print("GET /v1/flow-programs (flow mode " + mode + ") -> 304 unchanged");
            standardHeaders(exchange);
            Exchanges.empty(exchange, 304);
            return;
        }
        relay.print("GET /v1/flow-programs (flow mode " + mode + ") -> " + programs.count() + " program(s), ETag " + etag);
        answer(exchange, 200, served);
    }

    private void unknown(HttpExchange exchange, String method, String path) throws IOException {
        relay.print(method + " " + path + " -> 404 (no such endpoint)");
        answer(exchange, 404, "{\"error\":\"not found\"}");
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        standardHeaders(exchange);
        Exchanges.json(exchange, status, json);
    }

    private void standardHeaders(HttpExchange exchange) {
        int commands;
        int https;
        synchronized (this) {
            commands = pendingCommands.size();
            https = pendingHttp.size();
        }
        exchange.getResponseHeaders().set("X-MCSync-Accepts-Gzip", "1");
        exchange.getResponseHeaders().set("X-MCSync-Long-Poll", "1");
        exchange.getResponseHeaders().set("X-MCSync-Pending-Commands", String.valueOf(commands));
        exchange.getResponseHeaders().set("X-MCSync-Pending-Http", String.valueOf(https));
    }

    private static String names(JsonArray commands) {
        StringBuilder names = new StringBuilder();
        for (JsonElement command : commands) {
            JsonElement name = command.isJsonObject() ? command.getAsJsonObject().get("name") : null;
            names.append(names.length() == 0 ? "" : ", ").append(name == null ? "?" : name.getAsString());
        }
        return names.length() == 0 ? "none" : names.toString();
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "?" : value.getAsString();
    }
}
