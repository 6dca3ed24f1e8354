/*
 * Forces every QueueJournal write to fail. It then checks that sync reports the failure and that
 * the journal marks itself unhealthy. The platform adapter only supplies a token and discards all
 * log output.
 */
package eu.mc.sync.logic.services.batch;

import eu.mc.sync.platform.PlatformAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertFalse;

public class QueueJournalTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void syncSaysFalseOnceTheJournalIsBroken() throws Exception {
        File directory = folder.newFolder("queue");
        // A full disk: every write of the journal file fails.
        Files.createSymbolicLink(new File(directory, QueueJournal.TEMP).toPath(), Paths.get("/dev/full"));
        QueueJournal journal = QueueJournal.open(directory, new PlatformAdapter() {
            @Override public String getApiToken() { return "token"; }
            @Override public void logInfo(String message) { }
            @Override public void logSevere(String message) { }
            @Override public void broadcast(String message) { }
            @Override public boolean getDevMode() { return false; }
        });
        try {
            journal.append(1, "{\"op\":\"event\",\"seq\":1}".getBytes(StandardCharsets.UTF_8));
            // The appended record cannot reach the disk, so sync returns false and the journal
            // stays unhealthy afterwards.
            assertFalse(journal.sync(5_000L));
            assertFalse(journal.isHealthy());
        } finally {
            // Closing in finally releases the journal even when an assertion fails.
            journal.close(5_000L);
        }
    }
}
