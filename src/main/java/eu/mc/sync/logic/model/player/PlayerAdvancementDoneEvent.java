package eu.mc.sync.logic.model.player;

/**
 * A player completed an advancement; recipe unlocks arrive this way too.
 */
public final class PlayerAdvancementDoneEvent {

    private final String playerName;

    /**
     * Kept as text, so the core needs no Bukkit type to read it. Recipe keys pass through here
     * unfiltered.
     */
    private final String advancementKey;

    /**
     * @param advancementKey the namespaced key, e.g. {@code minecraft:story/mine_stone}
     */
    public PlayerAdvancementDoneEvent(String playerName, String advancementKey) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getAdvancementKey() {
        return advancementKey;
    }
}
