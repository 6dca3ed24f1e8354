/*
 * Tests that CommandCataloguePublisher uploads the part of TestPlatform's catalogue that the
 * command policy allows, through an Upload callback. It sends nothing again while that catalogue
 * is unchanged after a success, and sends again after a refused upload.
 */
package eu.mc.sync.logic.services.command;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CommandCataloguePublisherTest {

    @Test
    public void sendsTheAllowedCatalogueOnceUntilItChangesAndRetriesAFailedUpload() {
        TestPlatform platform = new TestPlatform();
        final List<List<String>> sent = new ArrayList<List<String>>();
        // A one-element array lets the anonymous Upload read a value the test changes between
        // calls.
        final boolean[] accept = {false};
        CommandCataloguePublisher publisher = new CommandCataloguePublisher(platform, new CommandCataloguePublisher.Upload() {
            @Override
            public boolean send(int page, int pages, int total, String fingerprint, List<String> entries) {
                sent.add(entries);
                return accept[0];
            }
        });

        // The first upload is refused, so publish returns false and the same catalogue goes out
        // again on the next call.
        assertFalse(publisher.publish());
        accept[0] = true;
        assertTrue(publisher.publish());
        // Under the platform's default mode only these two whitelist entries pass the policy; op,
        // say and whitelist on are left out.
        assertEquals("[whitelist add <player>, whitelist list]", sent.get(1).toString());
        // After a success, an unchanged catalogue sends nothing and publish returns false.
        assertFalse(publisher.publish());
        assertEquals(2, sent.size());

        platform.mode = "allow";
        platform.allowed = "say";
        // Allowing say changes the allowed set and so its fingerprint, so the catalogue is
        // published again with say <message> added.
        assertTrue(publisher.publish());
        assertEquals("[say <message>, whitelist add <player>, whitelist list]", sent.get(2).toString());
    }
}
