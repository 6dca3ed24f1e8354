/*
 * Stand-in for a Paper/Spigot server: the console as a command sender. Part of the plain stand-in
 * server that loads the MC-Sync plugin jar; not a Minecraft server.
 */
package standin.server;

import org.bukkit.command.ConsoleCommandSender;

/**
 * The console: what it is sent goes into the server log (without colour codes), so the log taps
 * see command output as they would on a server. It holds every permission.
 */
final class StandInConsoleSender implements ConsoleCommandSender {

    @Override
    public void sendMessage(final String message) {
        ServerLog.server().info(ConsoleOutput.withoutFormatting(message));
    }

    @Override
    public boolean hasPermission(final String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
