/*
 * Checks that the command catalogue turns a Bukkit command's usage text into entries under a given
 * label. The expected behaviour is one entry per usage line, with a leading "/<command>", "/name"
 * or "<command>" replaced by the label and prose lines dropped; with no usage line, the bare label
 * is the only entry.
 */
package eu.mc.sync.bukkit;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.Test;

public class BukkitCommandCatalogueTest {

    /**
     * An anonymous Command whose execute always returns true, carrying only the given usage text.
     */
    private static Command withUsage(String name, String usage) {
        Command command = new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return true;
            }
        };
        command.setUsage(usage);
        return command;
    }

    @Test
    public void everyUsageLineOfTheCommandIsOneEntryUnderTheLabel() {
        // Three prefix forms, a prose line in between, and the label "wl" replacing the command
        // name in each entry.
        Command whitelist = withUsage("whitelist",
                "/<command> add <player>\nAdds or removes players:\n/whitelist remove <player>\n<command> list");
        assertEquals(Arrays.asList("wl add <player>", "wl remove <player>", "wl list"),
                BukkitCommandCatalogue.usages("wl", whitelist));
        // Only explanation, or nothing at all: the bare label.
        assertEquals(Collections.singletonList("say"),
                BukkitCommandCatalogue.usages("say", withUsage("say", "Says something.")));
        assertEquals(Collections.singletonList("say"),
                BukkitCommandCatalogue.usages("say", withUsage("say", "")));
    }
}
