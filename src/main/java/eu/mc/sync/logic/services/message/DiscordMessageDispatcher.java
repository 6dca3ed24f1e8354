package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Puts a Discord message into the Minecraft chat, once.
 */
public final class DiscordMessageDispatcher {

    /** How many recent message fingerprints are remembered. */
    static final int MEMORY = 64;

    private final PlatformAdapter platform;
    private final RecentIds recent = new RecentIds(MEMORY);

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Publishes the message unless an identical one was published before.
     *
     * @return whether the message went out
     */
    public synchronized boolean dispatch(DiscordMessageTO message) {
        if (message == null || message.getMessage() == null) {
            return false;
        }
        String fingerprint = fingerprint(message);
        // Checked before anything is sent, so a repeat of the same creation time and text returns
        // false without touching the platform.
        if (!recent.isNew(fingerprint)) {
            return false;
        }
        try {
            String component = message.getComponent();
            // Use the JSON component only when it is safe and the platform accepts it;
            // otherwise fall back to the plain text.
            boolean shown = component != null
                    && EmojiComponent.isSafe(component)
                    && platform.broadcastComponent(component);
            // Plain text is also the path when the component is missing, fails
            // EmojiComponent.isSafe, or broadcastComponent returns false.
            if (!shown) {
                platform.broadcast(message.getMessage());
            }
        } catch (RuntimeException e) {
            // Nothing went out, so a replay has to be allowed in.
            recent.forget(fingerprint);
            throw e;
        }
        // Also written to the server log.
        platform.logInfo(message.getMessage());
        return true;
    }

    /** Identifies a message by its creation time and text. */
    private String fingerprint(DiscordMessageTO message) {
        // Same text with a different creation time counts as a new message; a null creation time
        // becomes the text "null" here.
        return message.getCreated() + "|" + message.getMessage();
    }
}
