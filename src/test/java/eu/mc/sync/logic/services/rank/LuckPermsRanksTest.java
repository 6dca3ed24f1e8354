/*
 * Tests LuckPermsRanks, which attaches to LuckPerms when it is present and passes a player's group
 * set to a Sink only when that set changes. The platform reports a single online player. The sink
 * records each call as a line of name and groups.
 */
package eu.mc.sync.logic.services.rank;

import static org.junit.Assert.assertEquals;

import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPermsProvider;
import org.junit.After;
import org.junit.Test;

import standin.luckperms.StandInLuckPerms;

public class LuckPermsRanksTest {

    private final List<String> sent = new ArrayList<String>();

    private final PlatformAdapter platform = new PlatformAdapter() {
        @Override public String getApiToken() { return ""; }
        @Override public void logInfo(String message) { }
        @Override public void logSevere(String message) { }
        @Override public void broadcast(String message) { }
        @Override public boolean getDevMode() { return false; }
        @Override public List<String> onlinePlayers() { return Collections.singletonList("Alex"); }
    };

    /**
     * Each call is stored as the player name, a space and the text of the group collection.
     */
    private final LuckPermsRanks.Sink sink = (player, groups) -> sent.add(player + " " + groups);

    /**
     * Detaches after each test so the static hook does not carry over into other tests.
     */
    @After
    public void detach() {
        LuckPermsRanks.detach();
    }

    @Test
    public void startsWithoutLuckPermsAndSendsOnlyChangedGroupSets() throws Exception {
        // Clears any registered provider through LuckPermsProvider's private unregister method.
        // The first attach then finds no LuckPerms and must not fail.
        Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
        unregister.setAccessible(true);
        unregister.invoke(null);
        LuckPermsRanks.attach(platform, sink);

        // After StandInLuckPerms.install, a second attach is expected to hook in.
        StandInLuckPerms.install();
        LuckPermsRanks.attach(platform, sink);
        UUID alex = UUID.randomUUID();
        StandInLuckPerms.setGroup(alex, "alex", "default");
        // Setting the same group again sends nothing, while the change to admin sends a new line.
        StandInLuckPerms.setGroup(alex, "alex", "default");
        StandInLuckPerms.setGroup(alex, "alex", "admin");
        // A player who left is forgotten: the groups seen on the way back are sent again.
        LuckPermsRanks.forget("Alex");
        StandInLuckPerms.setGroup(alex, "alex", "admin");
        // After detach, the change to mod is not seen.
        LuckPermsRanks.detach();
        StandInLuckPerms.setGroup(alex, "alex", "mod");

        // The name in the expected lines matches the platform's online list rather than the
        // lower-case name given to setGroup.
        assertEquals(Arrays.asList("Alex [default]", "Alex [admin]", "Alex [admin]"), sent);
    }
}
