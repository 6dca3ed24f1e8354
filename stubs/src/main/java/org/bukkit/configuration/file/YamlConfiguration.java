// Stand-in for the Bukkit API's YamlConfiguration: YAML parsing and writing are handed to snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration written in YAML. Comments are not kept: {@link #saveToString()} writes the
 * values only.
 */
public class YamlConfiguration extends FileConfiguration {

    /** Reads a file into a new configuration; a file that cannot be read is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (final IOException | InvalidConfigurationException e) {
            Logger.getLogger("").log(Level.SEVERE, "Cannot load " + file + ": " + e.getMessage());
        }
        return configuration;
    }

    /**
     * @throws InvalidConfigurationException when the text is no YAML, or its top level no mapping.
     *         The content is then left as it was.
     */
    @Override
    public void loadFromString(final String text) throws InvalidConfigurationException {
        final Object loaded;
        // Here the safe constructor leaves a mapping that has a "==" key as a plain map; Bukkit's
        // YamlConfiguration deserializes it into a ConfigurationSerializable object.
        try {
            // The safe constructor builds only plain values, lists and maps: a configuration
            // file must not be able to create arbitrary objects.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (final YAMLException e) {
            throw new InvalidConfigurationException("Not valid YAML: " + e.getMessage(), e);
        } catch (final ClassCastException e) {
            throw new InvalidConfigurationException("Not valid YAML: " + e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("The top level of the YAML text is no mapping.");
        }
        values.clear();
        if (loaded != null) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) {
                set(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        if (values.isEmpty()) {
            return "";
        }
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(toMap());
    }
}
