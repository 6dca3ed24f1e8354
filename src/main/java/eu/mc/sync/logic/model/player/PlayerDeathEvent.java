package eu.mc.sync.logic.model.player;

/**
 * A player died.
 */
public final class PlayerDeathEvent {

    private final String playerName;

    /**
     * May be null; consumers must supply their own wording then.
     */
    private final String deathMessage;

    /**
     * @param deathMessage the death message the server showed, or null when there was none (another
     *                     plugin may clear it)
     */
    public PlayerDeathEvent(String playerName, String deathMessage) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getDeathMessage() {
        return deathMessage;
    }
}
