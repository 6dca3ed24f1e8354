/*
 * Tests ModVersion.parse and isNewerThan. Versions are ordered by their numeric parts and then by
 * pre-release tags, and build metadata after a plus sign is ignored.
 */
package eu.mc.sync.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModVersionTest {

    private static boolean newer(String a, String b) {
        return ModVersion.parse(a).isNewerThan(ModVersion.parse(b));
    }

    @Test
    public void ordersNumbersThenPreReleasesAndIgnoresBuildMetadata() {
        assertTrue(newer("1.10.0", "1.9.9"));
        // A leading v is accepted, and 2 beats any 1.x version.
        assertTrue(newer("v2", "1.99.99"));
        // A missing part counts as zero, so 1.4.0 is not newer than 1.4.
        assertFalse(newer("1.4.0", "1.4"));
        assertTrue(newer("1.5.0", "1.5.0-beta.2"));
        // Numeric pre-release parts compare as numbers, so 10 comes after 2. A release is newer
        // than its own pre-releases.
        assertTrue(newer("1.5.0-beta.10", "1.5.0-beta.2"));
        assertTrue(newer("1.5.0-beta", "1.5.0-alpha.7"));
        // A longer pre-release tag with the same start is newer.
        assertTrue(newer("1.5.0-beta.1", "1.5.0-beta"));
        assertFalse(newer("1.5.0+1.20.4", "1.5.0"));
        // Surrounding spaces are trimmed, and toString keeps the build metadata.
        assertEquals("1.5.0+1.20.4", ModVersion.parse(" 1.5.0+1.20.4 ").toString());
    }

    @Test
    public void unreadableVersionsAreNull() {
        assertNull(ModVersion.parse(null));
        assertNull(ModVersion.parse("latest"));
        // A trailing hyphen with no tag after it is unreadable.
        assertNull(ModVersion.parse("1.2-"));
    }
}
