/*
 * Starts and stops the plugin inside the test server and drives /mcsync from the console and as a
 * joined player. The first test checks that a first start writes the config, and that a later
 * start merges missing keys, keeps one backup and reports server start and stop. The second checks
 * permission refusals, argument checks, tab completion and that a mute persists across a restart.
 */
package eu.mc.sync;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The plugin's start and stop, and /mcsync. */
public class PluginStartTest extends StandInTest {

    @Test
    public void firstStartWritesTheConfigAndLaterStartsMergeMissingKeys() throws Exception {
        // With no config written beforehand, the plugin writes its shipped file containing the
        // token placeholder.
        start();
        File config = new File(serverDir, "plugins/MC-Sync/config.yml");
        assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).contains("YOUR_API_TOKEN"));
        server.stop();

        config("commands.mode: \"all\"");
        // The property is set only for this start and cleared in the finally block, so it cannot
        // leak into other tests.
        System.setProperty("standin.minecraft", "1.19.4");
        try {
            start();
        } finally {
            System.clearProperty("standin.minecraft");
        }
        String merged = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        // The user's value for commands.mode survives, and a shipped key absent from the written
        // file (maxSizeMb) is added.
        assertTrue(merged.contains("mode: \"all\"") && merged.contains("maxSizeMb"));
        // Exactly one file whose name contains "bak" is expected in the plugin folder after the
        // merge.
        assertEquals(1, new File(serverDir, "plugins/MC-Sync").listFiles((dir, name) -> name.contains("bak")).length);
        serverPrints("1.19.4");
        relayPrints("\"interactionType\":\"server_start\"");
        server.stop();
        relayPrints("\"interactionType\":\"server_stop\"");
        // The thread-shutdown message must appear exactly once for this stop.
        assertEquals(1, count(server.printed(), "No mc-sync threads are left running."));
        server = null;
    }

    @Test
    public void mcsyncAnswersByPermission() throws Exception {
        config();
        start();
        server.console("mcsync status");
        serverPrints("Queue:");
        server.console("join Alex");
        server.console("as Alex mcsync reload");
        serverPrints("[to Alex] [MC-Sync] You need the permission mcsync.admin.");
        server.console("mcsync toggle");
        serverPrints("can only be used in game");
        server.console("as Alex mcsync toggle");
        serverPrints("Discord chat disabled");
        server.console("as Alex mcsync link");
        serverPrints("Usage: /mcsync link <code>");
        // This is a code of 65 "x" characters, built by replacing the NULs of a new char array; it
        // must be rejected as too long.
        server.console("as Alex mcsync link " + new String(new char[65]).replace('\0', 'x'));
        serverPrints("Invalid code: too long.");
        server.console("as Alex mcsync link ABC123");
        relayPrints("ABC123");
        server.console("tab Alex mcsync ");
        serverPrints("status, reload, toggle, link");
        // After the restart, Alex's toggle must have been written to discord-mutes.txt.
        restart();
        assertTrue(new String(Files.readAllBytes(new File(serverDir, "plugins/MC-Sync/discord-mutes.txt").toPath()),
                StandardCharsets.UTF_8).contains("Alex"));
    }
}
