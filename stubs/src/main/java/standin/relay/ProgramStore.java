/*
 * Stand-in for the MC-Sync relay bot's HTTP API (part of it): the flow programs the relay assigns to
 * the server, GET /v1/flow-programs, and their variables, POST /v1/flow-programs/{uuid}/variables.
 */
package standin.relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The flow program package its console set, and the relay's variables of each program.
 *
 * <p>Package: {@code {"version": 1, "programs": [{"uuid": ..., "name": ..., "trigger": ...,
 * "variables": {"epoch": n, "vars": {...}}, "blocks": [...]}]}}. A program's {@code variables} in the
 * file are the relay's starting point for it; the package is served with the relay's current epoch and
 * values in their place, so its ETag changes whenever they do.
 *
 * <p>An upload is kept when it names the relay's epoch and refused with 409 and the relay's snapshot
 * ({@code {"epoch": n, "vars": {...}}}) when it names another one.
 *
 * <p>Thread-safety: all methods synchronize on this store.
 */
final class ProgramStore {

    /** Block catalogue version of the package served before the console sets one. */
    static final int DEFAULT_VERSION = 1;

    /** The relay's variables of one program. */
    private static final class Variables {
        final long epoch;
        final Map<String, String> values;

        Variables(long epoch, Map<String, String> values) {
            this.epoch = epoch;
            this.values = values;
        }

        JsonObject toJson() {
            JsonObject vars = new JsonObject();
            for (Map.Entry<String, String> value : values.entrySet()) {
                vars.addProperty(value.getKey(), value.getValue());
            }
            JsonObject snapshot = new JsonObject();
            snapshot.addProperty("epoch", epoch);
            snapshot.add("vars", vars);
            return snapshot;
        }
    }

    /** Result of a variable upload: the status to answer and the body. */
    static final class Upload {
        final int status;
        final String body;
        final String printed;

        Upload(int status, String body, String printed) {
            this.status = status;
            this.body = body;
            this.printed = printed;
        }
    }

    private JsonObject pack = emptyPackage();

    /** The package's programs by uuid, as the file gave them. */
    private final Map<String, JsonObject> programs = new LinkedHashMap<String, JsonObject>();

    private final Map<String, Variables> variables = new LinkedHashMap<String, Variables>();

    private static JsonObject emptyPackage() {
        JsonObject empty = new JsonObject();
        empty.addProperty("version", DEFAULT_VERSION);
        empty.add("programs", new JsonArray());
        return empty;
    }

    /**
     * Takes a new package. A program met for the first time, or one whose file epoch is newer than the
     * relay's, starts from the file's variables; the others keep what the relay holds.
     *
     * @return a line describing what was loaded
     * @throws IllegalArgumentException when the text is no package
     */
    synchronized String load(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("programs")
                || !parsed.getAsJsonObject().get("programs").isJsonArray()) {
            throw new IllegalArgumentException("a flow program package is an object with a \"programs\" array");
        }
        JsonObject loaded = parsed.getAsJsonObject();
        Map<String, JsonObject> byUuid = new LinkedHashMap<String, JsonObject>();
        StringBuilder names = new StringBuilder();
        for (JsonElement element : loaded.getAsJsonArray("programs")) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("uuid")) {
                throw new IllegalArgumentException("every program needs a \"uuid\"");
            }
            JsonObject program = element.getAsJsonObject();
            byUuid.put(program.get("uuid").getAsString(), program);
            names.append(names.length() == 0 ? "" : ", ").append(name(program));
        }
        pack = loaded;
        programs.clear();
        programs.putAll(byUuid);
        for (Map.Entry<String, JsonObject> program : byUuid.entrySet()) {
            Variables fromFile = fileVariables(program.getValue());
            Variables held = variables.get(program.getKey());
            if (held == null || fromFile.epoch > held.epoch) {
                variables.put(program.getKey(), fromFile);
            }
        }
        variables.keySet().retainAll(byUuid.keySet());
        return "flow programs set (block catalogue version " + versionOf(loaded) + "): "
                + (names.length() == 0 ? "none" : names);
    }

    /**
     * Starts a new variable epoch for a program: the given values, or the file's when none are given.
     * An upload naming the old epoch is refused from now on.
     */
    synchronized String reset(String uuid, Map<String, String> values) {
        JsonObject program = programs.get(uuid);
        if (program == null) {
            return "no flow program " + uuid;
        }
        Variables held = variables.get(uuid);
        long epoch = (held == null ? 0 : held.epoch) + 1;
        Map<String, String> start = values.isEmpty() ? fileVariables(program).values : values;
        Variables fresh = new Variables(epoch, new LinkedHashMap<String, String>(start));
        variables.put(uuid, fresh);
        return "variables of " + name(program) + " reset: " + fresh.toJson();
    }

    /** The package as served now: the file with the relay's current variables of each program. */
    synchronized String served() {
        JsonObject copy = pack.deepCopy();
        for (JsonElement element : copy.getAsJsonArray("programs")) {
            JsonObject program = element.getAsJsonObject();
            Variables held = variables.get(program.get("uuid").getAsString());
            if (held != null) {
                program.add("variables", held.toJson());
            }
        }
        return copy.toString();
    }

    synchronized int count() {
        return programs.size();
    }

    /** A strong ETag of the served package. */
    static String etagOf(String served) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(served.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Checks the upload's epoch against the relay's and keeps the values when they agree. */
    synchronized Upload upload(String uuid, String body) {
        JsonObject program = programs.get(uuid);
        if (program == null) {
            return new Upload(404, "{\"error\":\"unknown flow program\"}",
                    "variables for unknown flow program " + uuid + " -> 404");
        }
        Variables held = variables.get(uuid);
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        long epoch = sent.has("epoch") ? sent.get("epoch").getAsLong() : -1;
        if (epoch != held.epoch) {
            return new Upload(409, held.toJson().toString(), "variables of " + name(program) + ": stale epoch " + epoch
                    + " (relay has " + held.epoch + ") -> 409 with " + held.toJson());
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (sent.has("vars") && sent.get("vars").isJsonObject()) {
            for (Map.Entry<String, JsonElement> value : sent.getAsJsonObject("vars").entrySet()) {
                values.put(value.getKey(), value.getValue().isJsonNull() ? null : value.getValue().getAsString());
            }
        }
        Variables kept = new Variables(epoch, values);
        variables.put(uuid, kept);
        return new Upload(200, kept.toJson().toString(), "variables of " + name(program) + " kept: " + kept.toJson());
    }

    private static Variables fileVariables(JsonObject program) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        long epoch = 0;
        JsonElement given = program.get("variables");
        if (given != null && given.isJsonObject()) {
            JsonObject variables = given.getAsJsonObject();
            if (variables.has("epoch")) {
                epoch = variables.get("epoch").getAsLong();
            }
            if (variables.has("vars") && variables.get("vars").isJsonObject()) {
                for (Map.Entry<String, JsonElement> value : variables.getAsJsonObject("vars").entrySet()) {
                    values.put(value.getKey(), value.getValue().isJsonNull() ? null : value.getValue().getAsString());
                }
            }
        }
        return new Variables(epoch, values);
    }

    private static String name(JsonObject program) {
        JsonElement name = program.get("name");
        String uuid = program.get("uuid").getAsString();
        return name == null || name.isJsonNull() ? uuid : name.getAsString() + " (" + uuid + ")";
    }

    private static String versionOf(JsonObject pack) {
        JsonElement version = pack.get("version");
        return version == null ? "?" : version.toString();
    }
}
