package eu.mc.sync;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import standin.relay.RelayStandIn;
import standin.server.StandInServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertTrue;

/**
 * Runs MC-Sync the way a server joins it: the relay stand-in answers on this machine (the hosts
 * file and trust store come from the surefire arguments) and the stand-in server loads the plugin
 * from target/classes through its plugin.yml.
 */
public abstract class StandInTest {

    static final String TOKEN = "test-token";
    /**
     * The bound for every await here and for RemoteCommandsTest's result polling.
     */
    static final long WAIT_MILLIS = 20_000L;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    protected RelayStandIn relay;
    protected StandInServer server;
    protected File serverDir;

    /**
     * Each test gets a new relay and server folder. The server itself is started by the test.
     */
    @Before
    public void startRelay() throws IOException {
        relay = RelayStandIn.start(TOKEN);
        serverDir = folder.newFolder("server");
    }

    @After
    public void stopAll() {
        // Null when the test already stopped the server.
        if (server != null) {
            server.stop();
        }
        relay.stop();
    }

    /**
     * Writes plugins/MC-Sync/config.yml with the relay's token and the given "section.key: value"
     * lines; the plugin merges every other key from its shipped file on start.
     */
    protected void config(String... settings) throws IOException {
        // LinkedHashMap keeps api first and the other sections in the order given.
        Map<String, StringBuilder> sections = new LinkedHashMap<String, StringBuilder>();
        sections.put("api", new StringBuilder("  token: " + TOKEN + "\n"));
        for (String setting : settings) {
            // Only the first dot splits: "commands.mode: \"all\"" becomes "commands:\n  mode:
            // \"all\"\n". A setting without a dot throws.
            int dot = setting.indexOf('.');
            String section = setting.substring(0, dot);
            // An api setting replaces the token line. Settings of the same other section collect
            // under one header.
            if (!sections.containsKey(section) || "api".equals(section)) {
                sections.put(section, new StringBuilder());
            }
            sections.get(section).append("  ").append(setting.substring(dot + 1)).append('\n');
        }
        StringBuilder yaml = new StringBuilder();
        for (Map.Entry<String, StringBuilder> section : sections.entrySet()) {
            yaml.append(section.getKey()).append(":\n").append(section.getValue());
        }
        // Overwrites the whole file, so earlier settings are gone.
        File file = new File(serverDir, "plugins/MC-Sync/config.yml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), yaml.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected void start() {
        // The plugin's classes directory, relative to the working directory.
        server = StandInServer.start(serverDir, new File("classes"));
    }

    protected void restart() {
        server.stop();
        start();
    }

    protected void relayPrints(String fragment) {
        assertTrue("the relay printed " + fragment, relay.awaitPrinted(fragment, WAIT_MILLIS));
    }

    protected void serverPrints(String fragment) {
        assertTrue("the server printed " + fragment, server.awaitPrinted(fragment, WAIT_MILLIS));
    }

    /** How many of the lines contain the fragment. */
    protected static int count(List<String> lines, String fragment) {
        int found = 0;
        for (String line : lines) {
            if (line.contains(fragment)) {
                found++;
            }
        }
        return found;
    }
}
