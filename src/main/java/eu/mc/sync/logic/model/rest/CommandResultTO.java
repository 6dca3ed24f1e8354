package eu.mc.sync.logic.model.rest;

/**
 * The result of one command from Discord, posted to {@code /v1/commands/{id}}:
 * {@code {"status": "ok"|"failed"|"forbidden"|"unsupported", "success": bool, "output": str}}.
 *
 * <p>The status tells the bot why a command did not run (refused by the policy, or a platform that
 * runs no commands) apart from one that ran and failed; the output is never null.
 */
public class CommandResultTO {

    /**
     * These strings are the values sent in "status"; changing one changes what the bot receives.
     */
    public static final String OK = "ok";
    public static final String FAILED = "failed";
    public static final String FORBIDDEN = "forbidden";
    public static final String UNSUPPORTED = "unsupported";

    private final String status;

    private final boolean success;

    private final String output;

    private CommandResultTO(String status, String output) {
        this.status = status;
        // Derived from the status, so the two can never disagree. Only "ok" counts as success;
        // forbidden and unsupported are both false.
        this.success = OK.equals(status);
        // Null becomes "" so the bot never receives a null output.
        this.output = output == null ? "" : output;
    }

    /** The command (or internal query) ran; {@code output} is what it printed or answered. */
    public static CommandResultTO ok(String output) {
        return new CommandResultTO(OK, output);
    }

    /** The command ran, or was meant to, and failed. */
    public static CommandResultTO failed(String message) {
        return new CommandResultTO(FAILED, message);
    }

    /** The command policy refused the command; nothing ran. */
    public static CommandResultTO forbidden(String reason) {
        return new CommandResultTO(FORBIDDEN, reason);
    }

    /** The platform cannot run commands; nothing ran. */
    public static CommandResultTO unsupported(String message) {
        return new CommandResultTO(UNSUPPORTED, message);
    }

    public String getStatus() {
        return status;
    }

    public String getOutput() {
        return output;
    }
}
