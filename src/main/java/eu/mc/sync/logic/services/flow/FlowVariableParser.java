package eu.mc.sync.logic.services.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a variable set as the relay sends it back with a 409:
 * {@code {"epoch": 2, "vars": {"count": "0"}}} (the same shape as an upload).
 */
public final class FlowVariableParser {

    private FlowVariableParser() {
    }

    /** The snapshot, or null when the body is not a set with a numeric {@code epoch}. */
    public static FlowVariableSnapshot parse(String body) {
        // A missing or blank body counts as no set, just like a body that cannot be read.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement root = JsonParser.parseString(body);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject json = root.getAsJsonObject();
            JsonElement epoch = json.get("epoch");
            // The epoch must be a JSON number. A quoted "2" is refused, even though Gson could
            // convert it.
            if (epoch == null || !epoch.isJsonPrimitive() || !epoch.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            return new FlowVariableSnapshot(epoch.getAsLong(), FlowProgramParser.values(json));
        } catch (RuntimeException e) {
            // Not JSON, or "vars" of the wrong kind: nothing trustworthy to take over.
            return null;
        }
    }
}
