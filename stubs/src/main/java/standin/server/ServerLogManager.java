/*
 * Stand-in for a Paper/Spigot server: the JUL log manager of the server's process. Part of the
 * plain stand-in server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import java.util.logging.LogManager;

/**
 * Keeps JUL's handlers until the process ends. The JDK's own shutdown hook resets JUL, which
 * would drop the bridge into log4j while the server is still stopping after Ctrl-C, and with it
 * every line the plugin logs in onDisable. {@link StandInServer#main(String[])} installs it
 * (system property {@code java.util.logging.manager}); tests that start the server in their own
 * JVM keep the JDK's.
 */
public final class ServerLogManager extends LogManager {

    /** Called by the JDK, which looks the class up by name. */
    public ServerLogManager() {
        super();
    }

    /** Handlers are only ever removed one by one; the whole log is never reset. */
    @Override
    public void reset() {
    }
}
