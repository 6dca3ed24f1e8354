package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One game event on its way to Discord, as the relay receives it in a batch.
 *
 * <p>JSON (Gson from {@code JsonUtils.createGson()}):
 * {@code {"username": "Alex", "timestamp": "2024-05-01T12:30:00Z", "interactionType": "message",
 * "message": "hello", "meta": {"uuid": "...", "world": "world"}}}. {@code username} is the player,
 * or "Server" / a log level for events without one; {@code meta} is always present, empty when
 * there is no context.</p>
 */
public final class InteractionTO {

    private final String username;

    private final ZonedDateTime timestamp;

    private final String interactionType;

    private final String message;

    /**
     * A LinkedHashMap, so the keys keep the order the caller put them in.
     */
    private final Map<String, String> meta;

    /** An interaction without context. */
    public InteractionTO(String username, ZonedDateTime timestamp, String interactionType, String message) {
        // With no meta the event still gets an empty map, so "meta" shows up as {} in the JSON.
        this(username, timestamp, interactionType, message, null);
    }

    /**
     * @param meta context of the event (player context, report fields ...); copied, null for none
     */
    public InteractionTO(String username, ZonedDateTime timestamp, String interactionType, String message,
                         Map<String, String> meta) {
        this.username = username;
        this.timestamp = timestamp;
        this.interactionType = interactionType;
        this.message = message;
        // A copy in insertion order: the caller may go on changing its map, and the relay prints
        // the keys in the order they were given.
        this.meta = meta == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(meta);
    }

    public String getUsername() {
        return username;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public String getInteractionType() {
        return interactionType;
    }

    public String getMessage() {
        return message;
    }

    /** The context; never null, read-only. */
    public Map<String, String> getMeta() {
        // The constructors never leave meta null; the check only matters for an instance that did
        // not pass through one. The view follows the map, which the constructor copied.
        return meta == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(meta);
    }
}
