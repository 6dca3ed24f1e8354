/*
 * Checks how UpdateMode reads the configured mode. Spaces and case are ignored, and only off turns
 * the check off. Null, install and unknown text all become notify, which writes back as notify.
 * isRemovedInstall still spots install despite spaces and case.
 */
package eu.mc.sync.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateModeTest {

    @Test
    public void onlyOffStopsTheCheckAndInstallIsReadAsNotify() {
        assertEquals(UpdateMode.OFF, UpdateMode.parse(" OFF "));
        assertFalse(UpdateMode.parse("off").checksForUpdates());
        for (String configured : new String[] { null, "notify", "install", "typo" }) {
            assertEquals(UpdateMode.NOTIFY, UpdateMode.parse(configured));
            assertTrue(UpdateMode.parse(configured).checksForUpdates());
            assertEquals("notify", UpdateMode.parse(configured).configValue());
        }
        assertTrue(UpdateMode.isRemovedInstall(" Install"));
        assertFalse(UpdateMode.isRemovedInstall("notify"));
    }
}
