package eu.mc.sync.logic.model.chat;

/**
 * A player wrote a chat line, handed to the platform-independent core.
 */
public final class ChatEvent {

    private final String playerName;

    private final String message;

    /**
     * No checks: values are kept exactly as the listener passed them.
     */
    public ChatEvent(String playerName, String message) {
        this.playerName = playerName;
        this.message = message;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getMessage() {
        return message;
    }
}
