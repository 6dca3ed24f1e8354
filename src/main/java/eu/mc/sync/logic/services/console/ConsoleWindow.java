package eu.mc.sync.logic.services.console;

/**
 * The live console's watch window as the rest of the plugin sees it: Discord opens it through an
 * internal query, and the console is only uploaded while it is open.
 *
 * <p>An interface so the command side does not depend on how the console is tapped and sent.
 */
public interface ConsoleWindow {

    /**
     * Opens the window for the given number of seconds from now; zero or less closes it. Ignored
     * while the live console is not running.
     */
    void open(int seconds);

    /** True when the live console runs, so opening the window has an effect. */
    boolean isAvailable();
}
