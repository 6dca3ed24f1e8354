// Stand-in for the Bukkit API's PluginDescriptionFile: a plugin's plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * What a plugin.yml says: name, main class, version, commands and permissions.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    /**
     * Reads a plugin.yml.
     *
     * @throws InvalidDescriptionException when it is no YAML mapping, or name or main is missing.
     */
    public PluginDescriptionFile(final Reader reader) throws InvalidDescriptionException {
        final Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        } catch (final YAMLException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML: " + e.getMessage(), e);
        }
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml holds no mapping.");
        }
        final Map<?, ?> yaml = (Map<?, ?>) loaded;
        this.name = required(yaml, "name");
        this.main = required(yaml, "main");
        // A missing version gives "" here; Bukkit's PluginDescriptionFile throws
        // InvalidDescriptionException when version is not defined.
        this.version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        this.commands = entries(yaml.get("commands"));
        this.permissions = entries(yaml.get("permissions"));
        // Here the name keeps its spaces; Bukkit replaces them with underscores after this check.
        if (!name.matches("[A-Za-z0-9 _.-]+")) {
            throw new InvalidDescriptionException("plugin.yml: the name '" + name
                + "' may only hold letters, digits, spaces, '_', '.' and '-'.");
        }
    }

    private static String required(final Map<?, ?> yaml, final String key) throws InvalidDescriptionException {
        final Object value = yaml.get(key);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            throw new InvalidDescriptionException("plugin.yml lacks '" + key + "'.");
        }
        return String.valueOf(value).trim();
    }

    /** A mapping of names to their settings; a name without settings gets an empty map. */
    private static Map<String, Map<String, Object>> entries(final Object section) {
        final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        if (section instanceof Map) {
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) section).entrySet()) {
                final Map<String, Object> settings = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (final Map.Entry<?, ?> setting : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        settings.put(String.valueOf(setting.getKey()), setting.getValue());
                    }
                }
                entries.put(String.valueOf(entry.getKey()), Collections.unmodifiableMap(settings));
            }
        }
        return Collections.unmodifiableMap(entries);
    }

    /** The plugin's name; also the name of its data folder under plugins/. */
    public String getName() {
        return name;
    }

    /** The fully qualified name of the class that extends JavaPlugin. */
    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Every command by name, with its settings (description, usage, permission, aliases ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Every permission by name, with its settings (description, default ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }

    public String getFullName() {
        return version.isEmpty() ? name : name + " v" + version;
    }
}
