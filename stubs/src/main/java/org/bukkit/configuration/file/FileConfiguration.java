// Stand-in for the Bukkit API's FileConfiguration: a configuration read from and written to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * A configuration kept in a file, in UTF-8. The text format is the subclass's business.
 */
public abstract class FileConfiguration extends MemorySection {

    private ConfigurationSection defaults;

    /** Replaces the whole content with the parsed text. */
    public abstract void loadFromString(String text) throws InvalidConfigurationException;

    /** The whole content as text. */
    public abstract String saveToString();

    /** The configuration asked for every path this one has no value for; null for none. */
    public void setDefaults(final ConfigurationSection defaults) {
        // Null is accepted here and means no defaults; Bukkit's setDefaults rejects null with an
        // exception.
        this.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return defaults;
    }

    @Override
    protected ConfigurationSection defaultsSection() {
        return defaults;
    }

    public void load(final File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void load(final Reader reader) throws IOException, InvalidConfigurationException {
        final StringWriter text = new StringWriter();
        final char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            text.write(buffer, 0, read);
        }
        loadFromString(text.toString());
    }

    /** Writes the content to the file, creating its directory when needed. */
    public void save(final File file) throws IOException {
        final File directory = file.getAbsoluteFile().getParentFile();
        if (directory != null) {
            Files.createDirectories(directory.toPath());
        }
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }
}
