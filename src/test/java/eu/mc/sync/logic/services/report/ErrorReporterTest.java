/*
 * Tests ErrorReporter's static capture path. install sets the reporter that capture uses, and
 * reports reach the sent list through the sink. Each failure should be reported once per throw
 * site, with player names, paths, addresses, the API token and UUIDs masked. Nothing should be
 * sent while reporting is off or when the trace does not belong to the plugin.
 */
package eu.mc.sync.logic.services.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ErrorReporterTest {

    /**
     * Report maps handed to the sink, in order.
     */
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    /**
     * Read through isErrorReportEnabled on each capture, so a test can switch reporting off
     * partway through.
     */
    private volatile boolean enabled = true;

    private final ErrorReporter reporter = new ErrorReporter(new PlatformAdapter() {
        // The same token text is put into the failure message to check that it gets masked.
        @Override public String getApiToken() { return "secret-token-123"; }
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public void broadcast(String message) { }
        @Override public boolean getDevMode() { return false; }
        @Override public boolean isErrorReportEnabled() { return enabled; }
        // The message uses this name in lower case and it is still masked, so player names are
        // matched without regard to case.
        @Override public List<String> onlinePlayers() { return Collections.singletonList("Alex"); }
    }, sent::add);

    /**
     * Clears the static reporter so later tests do not report through this one.
     */
    @After
    public void uninstall() {
        ErrorReporter.install(null);
    }

    /** Always thrown from this one line, so every call is the same failure. */
    private static RuntimeException failure(String message) {
        return new IllegalStateException(message);
    }

    @Test
    public void reportsEachFailureOnceWithoutPlayerData() {
        ErrorReporter.install(reporter);
        // Three captures of the same failure from the same site send a single report.
        for (int i = 0; i < 3; i++) {
            ErrorReporter.capture("flow", failure("alex failed on /home/alex/server/plugins/x.yml via"
                    + " 10.0.0.5:25565 with secret-token-123 for 123e4567-e89b-12d3-a456-426614174000"));
        }
        assertEquals(1, sent.size());
        Map<String, String> report = sent.get(0);
        assertEquals("java.lang.IllegalStateException", report.get("exception"));
        // The player name, the file path, the host and port, the token and the UUID each become a
        // placeholder.
        assertEquals("<player> failed on <path> via <address> with <token> for <uuid>", report.get("message"));
        // The stack starts at the throw site inside failure.
        assertTrue(report.get("stack"), report.get("stack").startsWith(
                "at eu.mc.sync.logic.services.report.ErrorReporterTest.failure(ErrorReporterTest.java:"));

        // Another throw site is another failure, and is reported.
        ErrorReporter.capture("flow", new IllegalStateException("other"));
        assertEquals(2, sent.size());
    }

    @Test
    public void reportsNothingWhenOffOrForeign() {
        ErrorReporter.install(reporter);
        // A capture made while reporting is disabled is dropped. Switching reporting back on does
        // not send it later.
        enabled = false;
        ErrorReporter.capture("flow", failure("while off"));
        enabled = true;
        // Another plugin's error in the server log is not MC-Sync's to report.
        RuntimeException foreign = new RuntimeException("not ours");
        // The only frame lies outside eu.mc.sync, so the capture is treated as another plugin's.
        foreign.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("org.example.Other", "tick", "Other.java", 12) });
        ErrorReporter.capture("log", foreign);
        assertEquals(0, sent.size());
    }
}
