package eu.mc.sync.logic.model.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.mc.sync.rest.util.JsonUtils;

/**
 * One event of the relay's event stream, as the data line of an SSE frame carries it:
 * {@code {"type": ..., "seq": n, ...}}.
 *
 * <ul>
 *   <li>{@code hello}: first event of every stream, with {@code protocol} and {@code heartbeatSeconds};</li>
 *   <li>{@code message}, {@code command}, {@code http}: the same objects the polling endpoints list,
 *       nested under {@code data};</li>
 *   <li>{@code flow_commands}, {@code flow_programs}: nudges without data.</li>
 * </ul>
 *
 * <p>{@code data} stays a JSON tree until a consumer asks for it, and is then read with the same Gson
 * the polling path reads those lists with, so a message means the same whichever way it arrived.
 */
public class StreamEventTO {

    private static final String HELLO = "hello";
    private static final String MESSAGE = "message";
    private static final String COMMAND = "command";
    private static final String HTTP = "http";
    private static final String FLOW_COMMANDS = "flow_commands";
    private static final String FLOW_PROGRAMS = "flow_programs";

    /**
     * The same factory the polling path reads with; a Gson with other settings could read a
     * streamed event differently from a polled one.
     */
    private static final Gson GSON = JsonUtils.createGson();

    private String type;

    /** Position in the relay's event log; what a reconnect resumes after. */
    private Long seq;

    /**
     * Boxed so an absent value stays null; the getters turn null into 0.
     */
    private Integer protocol;

    private Integer heartbeatSeconds;

    private JsonObject data;

    public String getType() {
        return type;
    }

    public Long getSeq() {
        return seq;
    }

    public boolean isHello() {
        return HELLO.equals(type);
    }

    /** The heartbeat interval the hello announces; 0 when it names none. */
    public int getHeartbeatSeconds() {
        return heartbeatSeconds == null ? 0 : heartbeatSeconds.intValue();
    }

    /** The protocol version the hello announces; 0 when it names none. */
    public int getProtocol() {
        return protocol == null ? 0 : protocol.intValue();
    }

    /**
     * A message event counts only with text to show: one without it is skipped rather than handed to
     * the chat as an empty line.
     */
    public boolean isMessage() {
        // A message event without data is not treated as a message.
        if (!MESSAGE.equals(type) || data == null) {
            return false;
        }
        JsonElement text = data.get("message");
        // A JSON null, object or array fails isJsonPrimitive before getAsString could throw on it;
        // a number passes as its text.
        return text != null && text.isJsonPrimitive() && !text.getAsString().trim().isEmpty();
    }

    public DiscordMessageTO toDiscordMessage() {
        // Null only without data; isMessage should be asked first, so the text is known not to be
        // blank.
        return data == null ? null : GSON.fromJson(data, DiscordMessageTO.class);
    }

    /** Whether the remote command consumer should see it; it decides itself whether it is complete. */
    public boolean isCommand() {
        return COMMAND.equals(type) && data != null;
    }

    public ServerCommandTO toServerCommand() {
        return data == null ? null : GSON.fromJson(data, ServerCommandTO.class);
    }

    public boolean isHttp() {
        return HTTP.equals(type) && data != null;
    }

    public HttpRequestTO toHttpRequest() {
        return data == null ? null : GSON.fromJson(data, HttpRequestTO.class);
    }

    public boolean isFlowCommands() {
        // The flow nudges carry no data, so unlike the other checks this one does not test for it.
        return FLOW_COMMANDS.equals(type);
    }

    public boolean isFlowPrograms() {
        return FLOW_PROGRAMS.equals(type);
    }
}
