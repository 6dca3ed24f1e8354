/*
 * Tests CrashReports.scan, which reads the crash report files in a server's crash-reports folder
 * and sends through an ErrorReporter only those whose trace passes through eu.mc.sync classes and
 * that are newer than MAX_AGE_DAYS. The report should hold the exception class, a message with
 * paths masked and a cleaned stack. scan is also given a data folder. A second scan with a new
 * reporter sends nothing, so what was already sent must persist outside the reporter.
 */
package eu.mc.sync.logic.services.report;

import static org.junit.Assert.assertEquals;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrashReportsTest {

    private static final String HEAD = "---- Minecraft Crash Report ----\n"
            + "Description: Exception in server tick loop\n\n";
    /**
     * A crash whose trace includes a frame in eu.mc.sync. The message holds a Windows path, and
     * the frame carries loader and jar decorations.
     */
    private static final String OURS = HEAD
            + "java.lang.NullPointerException: Cannot read C:\\Users\\alex\\server\\world\n"
            + "\tat app//eu.mc.sync.logic.services.flow.FlowRunner.run(FlowRunner.java:42) ~[mc-sync.jar:?]\n"
            + "\tat net.minecraft.server.MinecraftServer.tick(MinecraftServer.java:100)\n\n";
    /**
     * A crash thrown from another class. The plugin appears only under System Details, which is
     * expected not to count.
     */
    private static final String FOREIGN = HEAD
            + "java.lang.IllegalStateException: boom\n\tat org.example.Other.tick(Other.java:7)\n\n"
            + "-- System Details --\n\tPlugins: MC-Sync (eu.mc.sync.bukkit.BukkitEntrypoint)\n";

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every report map the reporter passes on, in order.
     */
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    /**
     * Builds a new ErrorReporter on each call, so the second scan cannot rely on state kept in a
     * reporter.
     */
    private ErrorReporter reporter() {
        return new ErrorReporter(new PlatformAdapter() {
            @Override public String getApiToken() { return ""; }
            @Override public void logInfo(String message) { }
            @Override public void logSevere(String message) { }
            @Override public void broadcast(String message) { }
            @Override public boolean getDevMode() { return false; }
        }, sent::add);
    }

    private static void write(File folder, String name, String text, long modified) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Sets the modification time, which scan is expected to compare with the now it is given.
        file.setLastModified(modified);
    }

    @Test
    public void reportsACrashThroughMcSyncOnceAndNoOther() throws IOException {
        long now = System.currentTimeMillis();
        File server = temp.newFolder("server");
        File data = new File(temp.getRoot(), "data");
        File crashes = new File(server, "crash-reports");
        crashes.mkdirs();
        write(crashes, "crash-1.txt", OURS, now - 1000L);
        write(crashes, "crash-2.txt", FOREIGN, now - 1000L);
        // Too old to say anything about the build running now.
        write(crashes, "crash-0.txt", OURS.replace(":42", ":41"),
                now - TimeUnit.DAYS.toMillis(CrashReports.MAX_AGE_DAYS + 1));

        // Only crash-1 is reported: crash-2 is foreign and crash-0 is too old.
        assertEquals(1, CrashReports.scan(server, data, reporter(), now));
        Map<String, String> report = sent.get(0);
        assertEquals("java.lang.NullPointerException", report.get("exception"));
        // The Windows path in the message is replaced by <path>.
        assertEquals("Cannot read <path>", report.get("message"));
        // Frames lose the tab, the app// prefix and the trailing jar marker, and are joined with
        // newlines.
        assertEquals("at eu.mc.sync.logic.services.flow.FlowRunner.run(FlowRunner.java:42)\n"
                + "at net.minecraft.server.MinecraftServer.tick(MinecraftServer.java:100)", report.get("stack"));

        // After a restart (a new reporter) the same file is not reported again.
        assertEquals(0, CrashReports.scan(server, data, reporter(), now));
        assertEquals(1, sent.size());
    }
}
