package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;

/**
 * A message typed in Discord, to be shown in game.
 *
 * <p>JSON (Gson from {@code JsonUtils.createGson()}): {@code {"message": "<Alex> hi", "component":
 * "{\"text\":\"hi\"}" or null, "created": "2024-05-01T12:30:00Z"}}. {@code message} is the plain
 * text every platform can show; {@code component} an optional Minecraft JSON text component of the
 * same message (e.g. with emoji), used only when it passes {@code EmojiComponent.isSafe}.</p>
 */
public final class DiscordMessageTO {

    /**
     * Field names are the JSON keys, so renaming one changes the wire format.
     */
    private final String message;

    /**
     * Ignored unless EmojiComponent.isSafe accepts it. message is then shown instead.
     */
    private final String component;

    private final ZonedDateTime created;

    /**
     * No copies are needed: String and ZonedDateTime are immutable.
     */
    public DiscordMessageTO(String message, String component, ZonedDateTime created) {
        this.message = message;
        this.component = component;
        this.created = created;
    }

    /** The plain text; null only for a malformed message, which is not shown. */
    public String getMessage() {
        return message;
    }

    /** The JSON text component, or null. */
    public String getComponent() {
        return component;
    }

    /** When the message was written in Discord; null when the relay did not say. */
    public ZonedDateTime getCreated() {
        return created;
    }
}
