package eu.mc.sync.platform;

/**
 * What became of one command the plugin ran on the server: whether the platform can run commands
 * at all, whether it succeeded, and the output it produced.
 *
 * <p>The output is never null, so callers can trim and compare it without a guard - a command that
 * printed nothing simply has the empty output.
 */
public final class CommandOutcome {

    /**
     * One shared instance is enough, as every field is final.
     */
    private static final CommandOutcome UNSUPPORTED = new CommandOutcome(false, false, "");

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {
        this.supported = supported;
        this.success = success;
        // A null output is stored as "", which keeps getOutput() from returning null.
        this.output = output == null ? "" : output;
    }

    /** A command that ran, without output worth keeping. */
    public static CommandOutcome of(boolean success) {
        return new CommandOutcome(true, success, "");
    }

    /** A command that ran and printed {@code output}. */
    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(true, success, output);
    }

    /** A command that could not be run or broke off; {@code message} says why. */
    public static CommandOutcome failed(String message) {
        // Counts as supported: the platform can run commands, this one did not succeed. The
        // message becomes the output.
        return new CommandOutcome(true, false, message);
    }

    /** The platform has no way to run commands. */
    public static CommandOutcome unsupported() {
        return UNSUPPORTED;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isSupported() {
        return supported;
    }

    /** What the command printed, or why it failed; never null. */
    public String getOutput() {
        return output;
    }
}
