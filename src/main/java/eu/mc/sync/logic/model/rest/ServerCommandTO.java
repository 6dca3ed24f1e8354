package eu.mc.sync.logic.model.rest;

/**
 * One command issued from Discord for this server, as the relay lists it on
 * {@code GET /v1/commands} and pushes it on the event stream:
 * {@code {"id": ..., "command": ..., "issuedBy": ...}}.
 */
public class ServerCommandTO {

    /**
     * Not final: gson sets these fields directly when it reads the relay's JSON.
     */
    private String id;

    private String command;

    /** The Discord user who issued the command; only shown in the server log. */
    private String issuedBy;

    /** For gson, which fills the fields from the JSON. */
    public ServerCommandTO() {
    }

    public ServerCommandTO(String id, String command, String issuedBy) {
        this.id = id;
        this.command = command;
        this.issuedBy = issuedBy;
    }

    public String getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getIssuedBy() {
        return issuedBy;
    }

    /**
     * Only a command with an id and a command line can be run: without the id its result could not
     * be reported, nor a second delivery of it recognised.
     */
    public boolean isComplete() {
        // Whitespace-only counts as missing, so an id of "  " is refused just like no id.
        return id != null && !id.trim().isEmpty() && command != null && !command.trim().isEmpty();
    }
}
