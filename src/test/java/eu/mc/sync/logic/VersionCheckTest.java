/*
 * Checks VersionCheck.problem, which compares the Minecraft version a BuildInfo was built for with
 * the running server's version and returns null when no warning is due and a message otherwise.
 */
package eu.mc.sync.logic;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionCheckTest {

    @Test
    public void noWarningWhenTheVersionsAgreeOrOneIsUnknown() {
        // The second BuildInfo argument is the version compared against the server version passed
        // to problem.
        BuildInfo built = new BuildInfo("bukkit", "1.21", "1.4.0");
        assertNull(VersionCheck.problem(built, "1.21"));
        // 1.21 and 1.21.0 name the same release.
        assertNull(VersionCheck.problem(built, "1.21.0"));
        // A null or blank server version counts as unknown, so no warning is given.
        assertNull(VersionCheck.problem(built, null));
        assertNull(VersionCheck.problem(built, " "));
        // A build that skipped resource filtering knows no version of its own.
        assertNull(VersionCheck.problem(new BuildInfo("bukkit", "${minecraft.version}", "1.4.0"), "1.20.4"));
    }

    @Test
    public void warnsWithBothVersionsAndTheMatchingDownload() {
        String problem = VersionCheck.problem(new BuildInfo("bukkit", "1.20.4", "1.4.0"), "1.21.1");
        assertTrue(problem, problem.contains("1.20.4") && problem.contains("1.21.1"));
        // The message must carry a download hint that names the server's version, here g=1.21.1.
        assertTrue(problem, problem.contains("g=1.21.1"));
    }
}
