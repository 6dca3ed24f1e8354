package eu.mc.sync;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The update check against the stand-in Modrinth, by update.mode. */
public class UpdateCheckTest extends StandInTest {

    /**
     * Counted at the end: two requests, from the notify start and the install restart. off adds
     * none.
     */
    private static final String REQUEST = "modrinth: versions for loaders [bukkit], game versions [1.20.4]";
    private static final String AVAILABLE = "MC-Sync 9.9.9 is available (installed: 1.4.0)";
    private static final String NOTICE = "update.mode: install is no longer supported";

    @Test
    public void aNewerReleaseIsAnnouncedOnceAndOnlyWhenChecksAreOn() throws Exception {
        relay.command("release 9.9.9 1.20.4 bukkit");
        config("update.mode: \"notify\"");
        start();
        serverPrints(AVAILABLE);
        server.console("mcsync status");
        serverPrints("Version 9.9.9 is available: https://modrinth.com/project/minecraft-sync/versions?l=bukkit&g=1.20.4");
        assertEquals(1, count(server.printed(), AVAILABLE));

        // install is no longer offered: said once, then checked as notify would.
        config("update.mode: \"install\"");
        // install is checked as notify, so the release is announced again after the restart.
        restart();
        serverPrints(AVAILABLE);
        assertEquals(1, count(server.printed(), NOTICE));

        // off makes no request at all.
        config("update.mode: \"off\"");
        restart();
        server.console("mcsync status");
        serverPrints("Updates: off");
        assertEquals(2, count(relay.printed(), REQUEST));

        // An equal or older release is no update.
        relay.command("releases clear");
        relay.command("release 1.4.0 1.20.4 bukkit");
        relay.command("release 1.3.9 1.20.4 bukkit");
        config("update.mode: \"notify\"", "dev.mode: true");
        restart();
        serverPrints("MC-Sync is up to date (1.4.0).");
        server.console("mcsync status");
        serverPrints("Queue:");
        // 1.4.0 equals the installed version and 1.3.9 is older, so neither is an update.
        assertEquals(0, count(server.printed(), "is available"));
    }
}
