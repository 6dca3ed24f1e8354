package eu.mc.sync.logic.services.flow;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields an event hands to a run; a program's text reaches them as placeholders, e.g.
 * {@code {player}}, {@code {message}} or {@code {player.world}}.
 */
final class FlowEventFields {

    static final String PLAYER = "player";
    static final String MESSAGE = "message";
    static final String COMMAND = "command";
    static final String ARGUMENTS = "args";
    /** Prefix of the player's context keys, e.g. {@code player.world}. */
    static final String PLAYER_PREFIX = "player.";

    private FlowEventFields() {
    }

    /** The fields of a plugin event: the player, its message (chat line, death message, ...) and the player's context. */
    static Map<String, Object> of(PlatformAdapter platform, String player, String message) {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        // Without a player there are no player fields at all, and no player context is asked for.
        if (player != null) {
            fields.put(PLAYER, player);
            for (Map.Entry<String, String> entry : contextOf(platform, player).entrySet()) {
                // A context key world becomes the field player.world.
                fields.put(PLAYER_PREFIX + entry.getKey(), entry.getValue());
            }
        }
        if (message != null) {
            fields.put(MESSAGE, message);
        }
        return fields;
    }

    /** The fields of a flow command: as an event of its player, plus the command and its argument line. */
    static Map<String, Object> ofCommand(PlatformAdapter platform, String player, String command,
            String arguments) {
        // The null message leaves the message field out of a command's fields.
        Map<String, Object> fields = of(platform, player, null);
        fields.put(COMMAND, command == null ? "" : command);
        // Null becomes the empty line; this trimmed line is what FlowCommandArgs splits.
        fields.put(ARGUMENTS, arguments == null ? "" : arguments.trim());
        return fields;
    }

    private static Map<String, String> contextOf(PlatformAdapter platform, String player) {
        try {
            Map<String, String> context = platform.playerContext(player);
            // A null context counts as none.
            return context == null ? new LinkedHashMap<String, String>() : context;
        } catch (RuntimeException e) {
            // The context is extra detail; a run without it is still worth doing.
            return new LinkedHashMap<String, String>();
        }
    }
}
