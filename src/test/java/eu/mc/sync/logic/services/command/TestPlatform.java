/*
 * Provides a PlatformAdapter for the command tests. Its mode, allowlist and catalogue are plain
 * fields a test can change between calls. It records each console command and answers each one as
 * succeeded with "ran " plus the command. It also remembers the prefix and the typed text of the
 * last catalogue and continuation requests.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A platform that records the commands it runs and serves a fixed catalogue. */
final class TestPlatform implements PlatformAdapter {

    /** null: the platform's default mode. */
    String mode;
    /**
     * Allowlist text returned by getAllowedCommands; it is empty until a test sets it.
     */
    String allowed = "";
    /**
     * Each command that reached executeConsoleCommand, in order, so tests can see which commands
     * were let through.
     */
    final List<String> ran = new ArrayList<String>();
    /**
     * Newline-separated catalogue, returned as it is whatever prefix is asked for.
     */
    String catalogue = "op <player>\nsay <message>\nwhitelist add <player>\nwhitelist list\nwhitelist on";
    String catalogueAskedFor;
    String continuationsAskedFor;

    /**
     * A null mode defers to the interface's default method, so tests see the same mode the default
     * gives.
     */
    @Override public String getCommandMode() { return mode == null ? PlatformAdapter.super.getCommandMode() : mode; }
    @Override public String getAllowedCommands() { return allowed; }
    @Override
    public CommandOutcome executeConsoleCommand(String command) {
        ran.add(command);
        return CommandOutcome.of(true, "ran " + command);
    }
    /**
     * Always one player, Alex, which the players query reports.
     */
    @Override public List<String> onlinePlayers() { return Collections.singletonList("Alex"); }
    @Override
    public String commandCatalogue(String prefix) {
        catalogueAskedFor = prefix;
        return catalogue;
    }
    @Override
    public String commandContinuations(String typed) {
        continuationsAskedFor = typed;
        // A fixed answer with one line a whitelist policy allows and one it refuses.
        return "whitelist add Alex\nop Alex";
    }
    @Override public String getApiToken() { return "token"; }
    @Override public void logInfo(String message) { }
    @Override public void logSevere(String message) { }
    @Override public void broadcast(String message) { }
    @Override public boolean getDevMode() { return false; }
}
