package eu.mc.sync.bukkit;

import eu.mc.sync.config.FileConfig;
import eu.mc.sync.config.YamlConfigUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adds the keys an existing config.yml is missing, taken from the
 * config.yml shipped with the plugin. Only keys that are not there yet
 * are added; the previous file is kept as a backup.
 *
 * If the merged text would drop or change any value the file already
 * held, the file is left alone and a warning names what is missing.
 */
final class BukkitConfigUpdate {

    private BukkitConfigUpdate() { }

    /**
     * @return true when the file was changed and the plugin should reload it.
     */
    static boolean run(final JavaPlugin plugin) {
        // Only an existing regular file is updated; when there is none (or it is a directory)
        // nothing is merged and the plugin keeps what it has.
        final File live = new File(plugin.getDataFolder(), "config.yml");
        if (!live.isFile()) {
            return false;
        }
        try {
            final String current = new String(Files.readAllBytes(live.toPath()),
                StandardCharsets.UTF_8);
            final String shipped = shipped(plugin);
            // Without a config.yml inside the plugin jar there is nothing to take missing keys
            // from.
            if (shipped == null) {
                return false;
            }

            // The file is parsed before merging, so a file Bukkit cannot read is never rewritten.
            final YamlConfiguration before = new YamlConfiguration();
            try {
                before.loadFromString(current);
            } catch (final InvalidConfigurationException e) {
                return false;
            }

            final YamlConfigUpdate.Result result = YamlConfigUpdate.merge(
                current, shipped, new Predicate<String>() {
                    @Override
                    public boolean test(final String path) {
                        return before.contains(path);
                    }
                });
            if (!result.changed()) {
                return false;
            }

            // Second guard: the merged text must parse and hold every old value unchanged,
            // otherwise only a warning is logged.
            if (!keepsEveryValue(before, result.text())) {
                plugin.getLogger().warning("config.yml is missing settings ("
                    + join(result) + "), but adding them could not be done safely."
                    + " Add them by hand; the shipped file shows them with their defaults.");
                return false;
            }

            final Path backup = FileConfig.backupOf(live.toPath());
            // Files.copy without options throws if the backup already exists; the IOException is
            // caught below and config.yml is then left unwritten.
            Files.copy(live.toPath(), backup);
            Files.write(live.toPath(), result.text().getBytes(StandardCharsets.UTF_8));
            plugin.getLogger().info("Added missing settings to config.yml with their"
                + " defaults: " + join(result) + ". The previous file is "
                + backup.getFileName() + ".");
            return true;
        } catch (final IOException e) {
            plugin.getLogger().warning("Could not add missing settings to config.yml: "
                + e.getMessage());
            return false;
        }
    }

    /**
     * Parses the merged text and confirms that every value the file held is
     * still there, unchanged. When this fails the file is not written.
     */
    static boolean keepsEveryValue(final YamlConfiguration before, final String merged) {
        final YamlConfiguration after = new YamlConfiguration();
        try {
            after.loadFromString(merged);
        } catch (final InvalidConfigurationException e) {
            return false;
        }
        // getKeys(true) lists nested paths too; sections are skipped because their leaf values are
        // compared one by one.
        for (final String key : before.getKeys(true)) {
            if (before.isConfigurationSection(key)) {
                continue;
            }
            final Object was = before.get(key);
            final Object is = after.get(key);
            // Null-safe comparison: a value that changes type or content, or disappears, fails the
            // whole check.
            if (was == null ? is != null : !was.equals(is)) {
                return false;
            }
        }
        return true;
    }

    private static String shipped(final JavaPlugin plugin) throws IOException {
        final InputStream in = plugin.getResource("config.yml");
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            // Reads the resource to its end in 4096-byte chunks; the stream is closed in finally
            // even if reading fails.
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static String join(final YamlConfigUpdate.Result result) {
        final StringBuilder joined = new StringBuilder();
        for (final String key : result.added()) {
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(key);
        }
        return joined.toString();
    }
}
