package eu.mc.sync;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Error and crash reports, performance and capabilities, LuckPerms ranks. */
public class ReportsTest extends StandInTest {

    private static final String ERROR_REPORT = "\"interactionType\":\"error_report\"";
    private static final String NOTICE = "MC-Sync reports its own failures through the relay";

    /** The plugin looks in the server's working directory, which for this JVM is its own. */
    private final File crashes = new File("crash-reports");

    /**
     * The frame decides ownership: frames under eu.mc.sync are reported, org.example ones are not.
     */
    private void crashReport(String name, String frame) throws Exception {
        crashes.mkdirs();
        Files.write(new File(crashes, name).toPath(), ("---- Minecraft Crash Report ----\n"
                + "Description: Exception in server tick loop\n\njava.lang.IllegalStateException: broken\n"
                + "\tat " + frame + "(Some.java:1) ~[some.jar:?]\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Restarts, waits until the crash scan has looked at the file, then until a join went out after it. */
    private void restartAndScan(String crash, String player) throws Exception {
        restart();
        File seen = new File(serverDir, "plugins/MC-Sync/crash-reports-seen.txt");
        // Gives up silently after 200 tries of 100 ms, 20 s in all. The join below still runs.
        for (int i = 0; i < 200 && !(seen.isFile() && new String(Files.readAllBytes(seen.toPath()),
                StandardCharsets.UTF_8).contains(crash)); i++) {
            Thread.sleep(100);
        }
        server.console("join " + player);
        relayPrints("\"username\":\"" + player + "\"");
    }

    @Test
    public void crashesAndUncaughtErrorsReachTheRelayOnceUnlessSwitchedOff() throws Exception {
        try {
            crashReport("crash-1.txt", "eu.mc.sync.logic.McSyncCommon.init");
            config();
            start();
            relayPrints("{\"source\":\"crash\",\"exception\":\"java.lang.IllegalStateException\",\"message\":\"broken\"");
            // An error that ends one of MC-Sync's threads (this JVM runs the server, so its handler is ours).
            Thread failing = new Thread(() -> { throw new UnsupportedOperationException("died"); }, "mc-sync-probe");
            failing.start();
            failing.join();
            relayPrints("{\"source\":\"uncaught\",\"exception\":\"java.lang.UnsupportedOperationException\"");
            assertEquals(1, count(server.printed(), NOTICE));

            // The next start reports neither the known crash nor one without MC-Sync's code, nor the notice.
            crashReport("crash-2.txt", "org.example.Other.tick");
            restartAndScan("crash-2.txt", "Alex");
            assertEquals(0, count(server.printed(), NOTICE));
            // With reports off, a new crash is looked at but nothing is sent.
            config("error.report: false");
            crashReport("crash-3.txt", "eu.mc.sync.logic.McSyncCommon.shutdown");
            restartAndScan("crash-3.txt", "Steve");
            // Two reports: crash-1 and the uncaught error. crash-2 has no MC-Sync frame, and
            // crash-3 came with reports off.
            assertEquals(2, count(relay.printed(), ERROR_REPORT));
        } finally {
            // An empty name denotes the crash-reports directory itself. It is deleted last, once
            // emptied.
            for (String name : new String[] { "crash-1.txt", "crash-2.txt", "crash-3.txt", "" }) {
                new File(crashes, name).delete();
            }
        }
    }

    @Test
    public void performanceEveryMinuteAndCapabilitiesAfterNinetySeconds() throws Exception {
        config("performance.report: false", "http.mode: true");
        start();
        // The first sample is due at 60 s, the capabilities at 90 s: with performance reports off, no sample came.
        assertTrue(relay.awaitPrinted("\"interactionType\":\"server_hello\"", 100_000L));
        assertEquals(0, count(relay.printed(), "server_performance"));
        // Keeps the last server_hello line seen.
        String hello = "";
        for (String line : relay.printed()) {
            hello = line.contains("server_hello") ? line : hello;
        }
        assertTrue(hello, hello.contains("\"f.performance_report\":\"no:off\"") && hello.contains("\"f.tps\":\"yes\"")
                && hello.contains("\"i.mod\":\"1.4.0\"") && hello.contains("\"f.mcsync_command\":\"yes\"")
                && hello.contains("\"f.http\":\"off\"")); // an unquoted true is no mode: the default applies

        // Switched on, the next minute's sample goes out.
        config("performance.report: true");
        server.console("mcsync reload");
        // Samples come every minute and over 90 s have passed, so the next one is due within 40 s.
        assertTrue(relay.awaitPrinted("server_performance", 40_000L));
        for (String line : relay.printed()) {
            if (line.contains("server_performance")) {
                for (String key : new String[] { "tps", "mspt", "memused", "memmax", "chunks", "entities", "uptime" }) {
                    assertTrue(key + " in " + line, line.contains("\"" + key + "\":\""));
                }
            }
        }
    }

    @Test
    public void luckPermsGroupChangesReachTheRelayAndLeaversAreForgotten() throws Exception {
        config();
        System.setProperty("standin.luckperms", "true");
        try {
            start();
        } finally {
            System.clearProperty("standin.luckperms");
        }
        server.console("join Alex");
        server.console("lp Alex admin");
        relayPrints("\"interactionType\":\"rank_changed\",\"message\":\"admin\"");
        // The same groups again are no change.
        server.console("lp Alex admin");
        server.console("quit Alex");
        relayPrints("\"interactionType\":\"leave\"");
        assertEquals(1, count(relay.printed(), "rank_changed"));
        // Having left, Alex is forgotten: the groups seen next are sent again.
        server.console("lp Alex admin");
        server.console("join Alex");
        server.console("chat Alex back");
        // Waiting for the chat line gives the rank change sent on join time to arrive before
        // counting.
        relayPrints("\"message\":\"back\"");
        assertEquals(2, count(relay.printed(), "rank_changed"));
    }
}
