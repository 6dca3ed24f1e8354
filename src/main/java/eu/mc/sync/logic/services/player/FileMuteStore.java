/*
 * Persists the set of players who switched Discord chat off as a UTF-8 text file, one name per
 * line. load rebuilds the set from the file, and save rewrites the whole file from a given set, so
 * after a successful save the file mirrors that set. Neither method throws on I/O trouble; both
 * report through the Warnings callback and carry on.
 */
package eu.mc.sync.logic.services.player;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * One muted player per line in a plain text file.
 */
public final class FileMuteStore implements DiscordChatMutes.Store {

    private final File file;
    private final Warnings warnings;

    /** Receives warnings about a file that could not be read or written. */
    public interface Warnings {
        void warn(String message);
    }

    public FileMuteStore(File file, Warnings warnings) {
        this.file = file;
        this.warnings = warnings;
    }

    @Override
    public Set<String> load() {
        Set<String> muted = new HashSet<>();
        // A missing file, or a path that is a directory, yields an empty set with no warning.
        if (!this.file.isFile()) {
            return muted;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Files.newInputStream(this.file.toPath()), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Names are trimmed, and blank and '#' lines are skipped, so the header written by
                // save is not read back as a player. A name listed twice becomes one set entry.
                String name = line.trim();
                if (!name.isEmpty() && !name.startsWith("#")) {
                    muted.add(name);
                }
            }
        } catch (IOException e) {
            // On a read error, the names added before it stay in the returned set.
            this.warnings.warn("MC-Sync: " + this.file.getName()
                    + " could not be read: " + e.getMessage());
        }
        return muted;
    }

    @Override
    public void save(Set<String> muted) {
        try {
            File directory = this.file.getParentFile();
            // mkdirs runs only when the parent folder is missing. A file with no parent path is
            // written relative to the working directory.
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                // Do not `throw`: the toggle still works for this session, it just
                // does not survive a restart.
                this.warnings.warn("MC-Sync: Could not create folder for " + this.file.getName());
                return;
            }
            try (Writer writer = new OutputStreamWriter(
                    Files.newOutputStream(this.file.toPath()), StandardCharsets.UTF_8)) {
                // Files.newOutputStream with no options creates or truncates the file, so each
                // save replaces the previous list completely.
                writer.write("# Players who switched the Discord chat off with /mcsync toggle.\n");
                // Sorted, so the file keeps a stable order.
                for (String name : new TreeSet<>(muted)) {
                    writer.write(name);
                    writer.write('\n');
                }
            }
        } catch (IOException e) {
            this.warnings.warn("MC-Sync: " + this.file.getName()
                    + " could not be written: " + e.getMessage());
        }
    }
}
